/*
 * Edits the user's nickname, gender and avatar, then posts them to the profile update URL. init
 * wires three things: the avatar tap opens a two-item popup (camera or album), the save button
 * calls saveInfo, and the radio group sets isfemale. saveInfo validates the name and requires an
 * avatar. While the avatar is not yet a URL, saveInfo reschedules itself through mHandler every
 * 2.5 s. On success it caches the new values in ResourceTaker.userInfo and preferences and opens
 * ContactListActivity. The camera choice keeps photoFile across re-creation and hands it to
 * PhotoEditActivity in onActivityResult; each photo choice finishes this screen.
 */
package com.albebex.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends _AbstractActivity {
	private InputMethodManager imm;
	/**
	 * Labels indexed by popup position: 0 is the camera and 1 is the album, which matches the i ==
	 * 0 test in ListDialogAdapter.
	 */
	private List<String> photoBtnlist = new ArrayList<String>();
	private int userid;
	private int topHeight;
	private Bitmap defaultAvatar;
	private CustomPopupList listDialog;
	/**
	 * true maps to gender 0 and false to gender 1, both in the request and in the cached user.
	 */
	private boolean isfemale = true;//默认为女

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_userinfo);
		// The camera app can cause this screen to be recreated before its result arrives, so the
		// target file is restored here for onActivityResult.
		if (savedInstanceState != null) {
			photoFile = (File) savedInstanceState.getSerializable("fos");
		}

		init();
	}

	private void init() {
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		userid = getIntent().getIntExtra("user_id", -1);
		//默认头像
		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.userinfo_avatar);
		}
		//获取默认选项
		this.photoBtnlist.clear();
		photoBtnlist.add("拍照");
		photoBtnlist.add("从手机相册选择");

		// The avatar is only set when userInfo has a non-empty avatar; otherwise the layout's own
		// image stays.
		if (ResourceTaker.userInfo != null && ResourceTaker.userInfo.avatar != null && !ResourceTaker.userInfo.avatar.equals("")) {
			String avatar = ResourceTaker.userInfo.avatar;
			ImageOptions options = new ImageOptions();
			// preset is shown while the network image loads, then fades in with rounded corners.
			options.round = 320;
			options.preset = defaultAvatar;
			options.animation = AQuery.FADE_IN_NETWORK;

			if (avatar == null || avatar.trim().equals("") || avatar.trim().equals("http://")) {
				cQuery.id(R.id.imgAvatar).image(defaultAvatar);
			} else {
				cQuery.id(R.id.imgAvatar).image(avatar, options);
			}
		}
		//点击回退
		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfoActivity.this.onBackPressed();
			}
		});

		cQuery.id(R.id.imgAvatar).clicked(new View.OnClickListener() {//点击用户头视
			@Override
			public void onClick(View view) {
				listDialog = new CustomPopupList(UserInfoActivity.this)
						.title("添加")
						.adapter(new ListDialogAdapter());
				listDialog.show();
			}
		});
		//事件处理函数
		cQuery.id(R.id.btn_save).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveInfo();
			}
		});
		RadioGroup radiogroup = (RadioGroup) cQuery.id(R.id.radioGroup).getView();
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				// Any checked id other than btn_male, including -1 when the selection is cleared,
				// counts as female.
				if (radioGroup.getCheckedRadioButtonId() == R.id.btn_male) {
					isfemale = false;
				} else {
					isfemale = true;
				}
			}
		});
	}

	private void saveInfo() {
		String username = cQuery.id(R.id.edit_name).getText().toString().trim();
		// Checks run in order and only the first failure shows a dialog; for example, "
		// abcdefghijk " trims to 11 characters and is reported as too long.
		if (username.length() > 10) {
			new CustomPopupDialog(UserInfoActivity.this).setContent("用户名太长啦")
					.setFirstButton(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					}).show();
		} else if (username.equals("")) {
			new CustomPopupDialog(UserInfoActivity.this).setContent("用户名不能为空")
					.setFirstButton(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					}).show();
		} else if (hasSpecialChars(username)) {// 判断是否有特殊字符，压根儿就不行
			new CustomPopupDialog(UserInfoActivity.this).setContent("用户名有特殊符号")
					.setFirstButton(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					}).show();
		} else if (ResourceTaker.userInfo.avatar == null || ResourceTaker.userInfo.avatar.equals("")) {
			new CustomPopupDialog(UserInfoActivity.this).setContent("用户头像不能为空")
					.setFirstButton(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					}).show();
		} else {
			showLoadingDialog(R.string.avarcard_sending_progress_text);

			// avatar not uploaded yet: retry later
			if (!ResourceTaker.userInfo.avatar.contains("http")) {
				// mHandler calls saveInfo again after 2500 ms with the current field values. This
				// repeats until the avatar contains "http", and each pass redoes all checks.
				this.mHandler.sendEmptyMessageDelayed(1, 2500);
			} else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("auth_token", ResourceTaker.userInfo.authToken);
				params.put("nickname", (username));

				if (isfemale) {
					params.put("gender", 0);
				} else {
					params.put("gender", 1);
				}

				params.put("avatar", ResourceTaker.userInfo.avatar);
				params.put("is_open_posts", ResourceTaker.userInfo.isOpenPosts);
				params.put("is_open_phone", ResourceTaker.userInfo.isOpenPhone);
				// The posted gender and flags come from the current userInfo; gender is written
				// back to userInfo only once the server returns result_code 1.
				cQuery.ajax(ResourceTaker.getUpdateProfileURL(), params, JSONObject.class,//执行结果带回json值
						new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject json, AjaxStatus status) {
								Log.i(this.getClass().getName(), "result from Login: " + json + ", status: " + status.getCode());
								// Every response, even none, hides the loading dialog. Only
								// result_code 1 updates the cached user and leaves; any other code
								// keeps this screen open.
								hideLoadingDialog();
								if (json != null) {
									try {
										if (json.getInt("result_code") == 1) {
											ResourceTaker.userInfo.nickname = username;
											if (isfemale) {
												ResourceTaker.userInfo.gender = 0;
											} else {
												ResourceTaker.userInfo.gender = 1;
											}
											// The cached values are written in one commit under
											// the keys as spelled here.
											sharedPreferences.edit().putString("nickname", username).putInt("gemder", ResourceTaker.userInfo.gender).putString("avatar", ResourceTaker.userInfo.avatar).commit();
											UserInfoActivity.this.startActivity(new Intent(
													UserInfoActivity.this, ContactListActivity.class));
											// Finishing after starting the contact list removes
											// this screen from the back stack.
											UserInfoActivity.this.finish();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						});
			}
		}
	}

	private boolean hasSpecialChars(String value) {
		// A single character class, so find reports true as soon as any one character matches.
		// That includes a space, so "a b" is rejected even after trimming.
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& *（）——+|{}【】‘；：”“’。，、？]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(value);
		return m.find();
	}

	@Override
	public void onBackPressed() {
		// Leaving by back empties the shared avatar and nickname but keeps the userInfo object
		// itself.
		super.onBackPressed();
		if (ResourceTaker.userInfo != null) {
			ResourceTaker.userInfo.avatar = "";
			ResourceTaker.userInfo.nickname = "";
		}
		finish();
	}

	/**
	 * Built during construction on the UI thread, so saveInfo reruns there; the handler ignores
	 * what, so any message triggers it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			UserInfoActivity.this.saveInfo();
		}
	};
	File photoFile;
	Bitmap defaultPhoto;
	Bitmap photo;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("fos", photoFile);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// 117 is the request code the camera item passes to startActivityForResult.
			if (requestCode == 117) {//from ListDialogAdapter,call camera
				TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				String brand = Build.BRAND;
				String model = Build.MODEL;
				Intent intent = new Intent(UserInfoActivity.this, PhotoEditActivity.class);
				// photoFile is the file the camera wrote to, set in ListDialogAdapter before the camera
				// was launched and kept in the saved state if this screen is recreated meanwhile.
				intent.putExtra("origin_pic", photoFile.getAbsolutePath());//to-phoneedit
				intent.putExtra("sel_userinfo_photo", true);//to-photoedit
				// Case-sensitive match on the brand string, so only exactly "samsung" adds the
				// extra flag.
				if (brand.equals("samsung")) {
					intent.putExtra("sel_userinfo_samsung", true);
				}
				UserInfoActivity.this.startActivity(intent);
				UserInfoActivity.this.finish();
				return;
			}
		}
	}

	// 弹出窗口的Adapter
	class ListDialogAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Fixed at 2 to match photoBtnlist; any extra label would never be shown.
			return 2;//默认两个,从手机相册选择，拍照
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup parent) {
			String btnname = photoBtnlist.get(i);
			// A new TextView is made on every call, since convertView is not reused.
			TextView v = new TextView(UserInfoActivity.this);
			v.setText(btnname);
			v.setCompoundDrawablePadding(30);
			v.setPadding(25, 25, 25, 25);
			v.setGravity(Gravity.CENTER_VERTICAL);
			v.setTextSize(20);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (i == 0) {//如果点击的是第一个按钮，拍照
						MobclickAgent.onEvent(UserInfoActivity.this, "PreviewAddPhoto");
						photoFile = null;
						try {
							//拍照
							photoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "userid.jpg");//拍出来图片保存在这
						} catch (Exception e) {
							e.printStackTrace();
						}
						Uri outputUri = Uri.fromFile(photoFile);
						Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						captureIntent.putExtra("orientation", 0);
						// With EXTRA_OUTPUT set, the camera writes the full image to photoFile, so
						// onActivityResult reads the file and ignores the returned intent data.
						captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
						imm.hideSoftInputFromWindow(cQuery.id(R.id.edit_name).getEditText().getWindowToken(), 0);
						UserInfoActivity.this.startActivityForResult(captureIntent, 117);
					} else {
						MobclickAgent.onEvent(UserInfoActivity.this, "PreviewAddPhoto");
						imm.hideSoftInputFromWindow(cQuery.id(R.id.edit_name).getEditText().getWindowToken(), 0);
						UserInfoActivity.this.startActivity(new Intent(UserInfoActivity.this, AlbumActivity.class).putExtra("sel_userinfo_photo", true));
						// The album choice finishes this screen at once, while the camera choice
						// waits for its result first.
						UserInfoActivity.this.finish();
					}
					// Runs after either branch, so the popup closes whichever item was tapped.
					listDialog.dismiss();
				}
			});
			return v;
		}
	}
}
