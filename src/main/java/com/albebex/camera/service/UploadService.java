/*
 * Uploads draft images to an UpYun bucket through its form API and then posts a card to the
 * server. Each upload signs a one-hour policy with the form secret and stores the returned path
 * prefixed with UPY_PREFIX, so that prefix marks a file as already uploaded. The card task loads
 * the draft and its images, uploads what is not yet uploaded, broadcasts "step/total" progress on
 * POST_ACTION, and posts the card only when everything is uploaded. Other task types are queued in
 * taskQueue and drained by uploadQueuedTasks, with isUploading guarding the drain. IntentService
 * runs onHandleIntent on one worker thread, one intent at a time.
 */
package com.albebex.camera.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.albebex.camera.R;
import com.albebex.camera.db.Draft;
import com.albebex.camera.db.DraftImage;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

public class UploadService extends IntentService {

	/**
	 * The bucket name and form secret feed every policy and signature built in this class.
	 */
	private static final String UPY_BUCKET = "sample-bucket";
	private static final String UPY_FORM_API_SECRET = "YOUR_FORM_API_SECRET";

	public static final String TAG = "UploadService";
	/**
	 * Task codes are sent in the UPLOAD_TASK_EXTRA intent extra; TASK_UPLOAD_PHOTO also reads a
	 * "pic_id" extra.
	 */
	public static final int TASK_UPLOAD_CARD = 0x00100001;
	public static final int TASK_UPLOAD_MULTI_PHOTO = 0x00100002;
	public static final int TASK_UPLOAD_PHOTO = 0x00100003;
	public static final int TASK_UPLOAD_BUSINESS_CARD = 0x00100004;
	public static final int TASK_UPLOAD_USERINFO_AVATAR = 0x00100005;

	public static final String UPLOAD_TASK_EXTRA = "task_type";
	public static final String POI_WARNING_EXTRA = "poi_iswaring";

	/**
	 * Built by replacing each "/api" in HTTP_ROOT with "/files", so a root ending in "/api"
	 * becomes one ending in "/files".
	 */
	private static final String UPY_PREFIX = ResourceTaker.HTTP_ROOT.replace("/api", "/files");

	private Draft draft;

	private boolean isUploading = false;
	// 标记是否是否被警告过
	private boolean poiWarning = false;
	// 线程安全队列
	private Queue<UploadTask> taskQueue = new ArrayBlockingQueue<UploadTask>(10);
	private List<DraftImage> draftImageList = new ArrayList<DraftImage>();

	private AQuery aQuery;

	public UploadService() {
		super("Upload Service");
		aQuery = new AQuery(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A card upload drops queued single tasks and reloads the draft and images from storage,
		// so earlier edits are picked up.
		if (intent.getIntExtra(UPLOAD_TASK_EXTRA, -1) == TASK_UPLOAD_CARD) {
			taskQueue.clear();
			draft = Utils.getDraft(UploadService.this);
			draftImageList = Utils.getDraftImages(UploadService.this);
			// 是否有警告的标记获取
			if (intent.getBooleanExtra(POI_WARNING_EXTRA, false)) {
				// Once set, nothing here clears the flag, so it holds for later card posts from
				// this service instance.
				poiWarning = true;
			}
			uploadCardPhotos();
		} else if (intent.getIntExtra(UPLOAD_TASK_EXTRA, -1) == TASK_UPLOAD_MULTI_PHOTO) {
			draftImageList = Utils.getDraftImages(UploadService.this);
			for (DraftImage image : draftImageList) {
				UploadTask task = new UploadTask();
				task.taskType = TASK_UPLOAD_PHOTO;
				task.picId = image.id;
				if (taskQueue.contains(task)) {
					taskQueue.remove(task);
				}
				taskQueue.add(task);
			}
			// isUploading prevents a second drain loop from starting. The loop clears it once the
			// queue is empty.
			if (!isUploading) {
				isUploading = true;
				uploadQueuedTasks();
			}
		} else if (intent.getIntExtra(UPLOAD_TASK_EXTRA, -1) == TASK_UPLOAD_PHOTO) {
			// A missing pic_id gives -1, for which getDraftImage is asked in the drain loop.
			int picID = intent.getIntExtra("pic_id", -1);
			UploadTask task = new UploadTask();
			task.taskType = TASK_UPLOAD_PHOTO;
			task.picId = picID;
			if (taskQueue.contains(task)) {
				taskQueue.remove(task);
			}
			taskQueue.add(task);
			if (!isUploading) {
				Log.w(TAG, "start to upload photo");
				isUploading = true;
				uploadQueuedTasks();
			}
		} else if (intent.getIntExtra(UPLOAD_TASK_EXTRA, -1) == TASK_UPLOAD_BUSINESS_CARD) {
			UploadTask task = new UploadTask();
			task.taskType = TASK_UPLOAD_BUSINESS_CARD;
			if (taskQueue.contains(task)) {
				taskQueue.remove(task);
			}
			taskQueue.add(task);
			if (!isUploading) {
				Log.w(TAG, "start to upload photo");
				isUploading = true;
				uploadQueuedTasks();
			}
		} else if (intent.getIntExtra(UPLOAD_TASK_EXTRA, -1) == TASK_UPLOAD_USERINFO_AVATAR) { // 加入上传个人头像
			UploadTask task = new UploadTask();
			task.taskType = TASK_UPLOAD_USERINFO_AVATAR;
			if (taskQueue.contains(task)) {
				taskQueue.remove(task);
			}
			taskQueue.add(task);
			if (!isUploading) {
				Log.w(TAG, "start to upload photo");
				isUploading = true;
				uploadQueuedTasks();
			}
		}
	}

	/**
	 * Polls one task, handles it by type, then calls itself while tasks remain and clears
	 * isUploading when the queue is empty. Recursion depth grows with queue length, at most its
	 * capacity of 10.
	 */
	private void uploadQueuedTasks() {
		UploadTask task = taskQueue.poll();
		if (task.taskType == TASK_UPLOAD_PHOTO) {
			try {

				if (task == null) {
					isUploading = false;
					return;
				}
				// Three cases: a missing image is skipped, a null url gets a fresh save key, and a
				// url without UPY_PREFIX is reused as the key; a prefixed url is already uploaded
				// and left alone.
				DraftImage draftImage = Utils.getDraftImage(UploadService.this, task.picId);
				if (draftImage == null) {
				} else if (draftImage.url == null) {
					String imageFilePath = draftImage.editpic;
					String imageName = Utils.generateSaveKey("" + ResourceTaker.userInfo.userId);
					draftImage.url = imageName;
					// The policy expires 3600000 ms, one hour, after now.
					String mPolicy = UpYunUtils.makePolicy(imageName, System.currentTimeMillis() + 3600000, UPY_BUCKET);

					// The signature covers the policy joined to the secret with "&", as the form
					// API needs.
					String mSignature = UpYunUtils.signature(mPolicy + "&" + UPY_FORM_API_SECRET);
					String result = Uploader.upload(mPolicy, mSignature, UPY_BUCKET, imageFilePath, null);
					// The returned path gets the prefix, and the image is saved, so a later run
					// sees it as done.
					draftImage.url = UPY_PREFIX + result;

					Utils.saveDraftImage(UploadService.this, draftImage, draftImage.id);
				} else if (draftImage.url != null && !draftImage.url.startsWith(UPY_PREFIX)) {
					String imageFilePath = draftImage.editpic;
					String imageName;
					if (draftImage.url != null) {
						imageName = draftImage.url;
					} else {
						imageName = Utils.generateSaveKey("" + ResourceTaker.userInfo.userId);
						draftImage.url = imageName;
					}
					String mPolicy = UpYunUtils.makePolicy(imageName, System.currentTimeMillis() + 3600000, UPY_BUCKET);

					String mSignature = UpYunUtils.signature(mPolicy + "&" + UPY_FORM_API_SECRET);
					String result = Uploader.upload(mPolicy, mSignature, UPY_BUCKET, imageFilePath, null);
					draftImage.url = UPY_PREFIX + result;
					Utils.saveDraftImage(UploadService.this, draftImage, draftImage.id);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (taskQueue.size() > 0) {
					uploadQueuedTasks();
				} else {
					isUploading = false;
				}
			}
		} else if (task.taskType == TASK_UPLOAD_BUSINESS_CARD) {
			// The business card is uploaded only if its path lacks the prefix; the draft is saved
			// either way.
			Draft draft = Utils.getDraft(UploadService.this);
			try {
				if (draft.businesscard != null && !draft.businesscard.contains(UPY_PREFIX)) {
					String imageFilePath = draft.businesscard;
					String imageName = Utils.generateSaveKey("" + ResourceTaker.userInfo.userId);
					String mPolicy = UpYunUtils.makePolicy(imageName, System.currentTimeMillis() + 3600000, UPY_BUCKET);

					String mSignature = UpYunUtils.signature(mPolicy + "&" + UPY_FORM_API_SECRET);
					String result = Uploader.upload(mPolicy, mSignature, UPY_BUCKET, imageFilePath, null);
					draft.businesscard = UPY_PREFIX + result;
				}

				Utils.saveDraft(UploadService.this, draft);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (task.taskType == TASK_UPLOAD_USERINFO_AVATAR) {
			try {
				// A null or empty avatar is skipped; otherwise the uploaded URL replaces
				// userInfo.avatar in memory only, with nothing persisted here.
				if (ResourceTaker.userInfo.avatar == null || ResourceTaker.userInfo.avatar.equals("")) {

				} else {
					String imageFilePath = ResourceTaker.userInfo.avatar;
					String imageName = Utils.generateAvatarKey("" + ResourceTaker.userInfo.userId);
					String mPolicy = UpYunUtils.makePolicy(imageName, System.currentTimeMillis() + 3600000, UPY_BUCKET);

					String mSignature = UpYunUtils.signature(mPolicy + "&" + UPY_FORM_API_SECRET);
					String result = Uploader.upload(mPolicy, mSignature, UPY_BUCKET, imageFilePath, null);
					ResourceTaker.userInfo.avatar = UPY_PREFIX + result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (taskQueue.size() > 0) {
			uploadQueuedTasks();
		} else {
			isUploading = false;
		}
	}

	/**
	 * Uploads the images in order, then the business card, counting finished images in step. For
	 * example, three images plus a card give total 4, with broadcasts 0/4, 1/4, 2/4, 3/4, then 4/4
	 * after the card. A card whose path already has the prefix sends no 4/4.
	 */
	private void uploadCardPhotos() {
		int total;
		int step = 0;

		try {
			total = draftImageList.size() + (draft.businesscard == null ? 0 : 1);
			// 发送开始上传的广播
			Intent intent = new Intent("com.albebex.camera.POST_ACTION");
			intent.putExtra("sending_progress", 0 + "/" + total);
			sendBroadcast(intent);
			
			for (DraftImage image : draftImageList) {
				if (image.url == null) {
					String imageFilePath = image.editpic;
					String imageName = Utils.generateSaveKey("" + ResourceTaker.userInfo.userId);
					image.url = imageName;
					String mPolicy = UpYunUtils.makePolicy(imageName, System.currentTimeMillis() + 3600000, UPY_BUCKET);

					String mSignature = UpYunUtils.signature(mPolicy + "&" + UPY_FORM_API_SECRET);
					String result = Uploader.upload(mPolicy, mSignature, UPY_BUCKET, imageFilePath, null);
					image.url = UPY_PREFIX + result;
					Utils.saveDraftImage(UploadService.this, image, image.id);
				} else if (image.url != null && !image.url.startsWith(UPY_PREFIX)) {
					String imageFilePath = image.editpic;
					String imageName;
					if (image.url != null) {
						imageName = image.url;
					} else {
						imageName = Utils.generateSaveKey("" + ResourceTaker.userInfo.userId);
						image.url = imageName;
					}
					String mPolicy = UpYunUtils.makePolicy(imageName, System.currentTimeMillis() + 3600000, UPY_BUCKET);

					String mSignature = UpYunUtils.signature(mPolicy + "&" + UPY_FORM_API_SECRET);
					String result = Uploader.upload(mPolicy, mSignature, UPY_BUCKET, imageFilePath, null);
					image.url = UPY_PREFIX + result;
					Utils.saveDraftImage(UploadService.this, image, image.id);

				}
				// 发送上传进度的广播
				step++;
				intent.putExtra("sending_progress", step + "/" + total);
				sendBroadcast(intent);
			}
			if (draft.businesscard != null && !draft.businesscard.contains(UPY_PREFIX)) {
				String imageFilePath = draft.businesscard;
				String imageName = Utils.generateSaveKey("" + ResourceTaker.userInfo.userId);
				String mPolicy = UpYunUtils.makePolicy(imageName, System.currentTimeMillis() + 3600000, UPY_BUCKET);

				String mSignature = UpYunUtils.signature(mPolicy + "&" + UPY_FORM_API_SECRET);
				String result = Uploader.upload(mPolicy, mSignature, UPY_BUCKET, imageFilePath, null);
				draft.businesscard = UPY_PREFIX + result;
				// 名片不计入 step，只在进度中多算一张
				intent.putExtra("sending_progress", (step + 1) + "/" + total);
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			// On any failure the draft is saved and a failure is broadcast. step then trails the
			// image count or the card lacks the prefix, so the check below skips posting.
			Utils.saveDraft(UploadService.this, draft);
			Intent intent = new Intent("com.albebex.camera.POST_ACTION");
			intent.putExtra("failed_sending_sycon", true);
			sendBroadcast(intent);
			Log.w(TAG, "UpYun is failed upload to server");
		}
		// Posts only when every image was handled and the card is absent or already uploaded.
		if (step == draftImageList.size()
				&& ((draft.businesscard != null && draft.businesscard.contains(UPY_PREFIX)) || draft.businesscard == null)) {
			Utils.saveDraft(UploadService.this, draft);
			postCard();
		}
	}

	/**
	 * Sends the draft as form parameters and reports the result on POST_ACTION with send_id 1:
	 * result_code 1 adds finish_sending with post_id and circle_id, while a null response, another
	 * code or a parse error adds failed_sending_sycon.
	 */
	private void postCard() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("rest_name", draft.shopname);
		params.put("rest_phone", draft.shoptel);
		params.put("address", draft.address);
		params.put("post_at", draft.time);
		// The comment is sent Base64-encoded from default-charset bytes; Base64.DEFAULT also
		// inserts line breaks in long output.
		params.put("comment", new String(Base64.encode(draft.ownercomment.getBytes(), Base64.DEFAULT)));
		params.put("business_card_url", draft.businesscard);
		params.put("lat", draft.lat);
		params.put("lon", draft.lng);
		// For user 42 and time T this gives "a42T".
		params.put("share_id", "a" + ResourceTaker.userInfo.userId + draft.time);
		// 处理历史的POI_ID在草稿中带到服务器
		if (draft.poiId != null && !draft.poiId.equals("")) {
			params.put("poi", draft.poiId);
		}
		if (draft.city != null && !draft.city.equals("")) {
			// With no city, the all-cities code from resources is sent instead.
			params.put("city_code", Utils.getCityCode(UploadService.this, draft.city));
		} else {
			params.put("city_code", UploadService.this.getResources().getString(R.string.city_code_all));
		}
		params.put("dishes", makeDishesJson(draftImageList));
		params.put("kind", draft.timetype);

		
		if (poiWarning) {
			params.put("warning", 1);
		}
		// 日志中不输出登录凭证
		HashMap<String, Object> loggedParams = new HashMap<String, Object>(params);
		loggedParams.remove("auth_token");
		Log.w(TAG, "upload paramrs = " + loggedParams);
		aQuery.ajax(ResourceTaker.getPostCardURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				super.callback(url, json, status);
				Log.w(TAG, "upload url = " + url + " json = " + json);
				if (json == null) {
					Intent intent = new Intent("com.albebex.camera.POST_ACTION");
					intent.putExtra("send_id", 1);
					intent.putExtra("failed_sending_sycon", true);
					sendBroadcast(intent);
				} else {
					try {
						if (json.getInt("result_code") == 1) {
							Intent intent = new Intent("com.albebex.camera.POST_ACTION");
							intent.putExtra("send_id", 1);
							intent.putExtra("finish_sending", true);
							intent.putExtra("post_id", json.getInt("id"));
							intent.putExtra("circle_id", json.getInt("circle_id"));
							sendBroadcast(intent);
						} else {
							Intent intent = new Intent("com.albebex.camera.POST_ACTION");
							intent.putExtra("send_id", 1);
							intent.putExtra("failed_sending_sycon", true);
							sendBroadcast(intent);
						}
					} catch (Exception e) {
						Intent intent = new Intent("com.albebex.camera.POST_ACTION");
						intent.putExtra("send_id", 1);
						intent.putExtra("failed_sending_sycon", true);
						sendBroadcast(intent);
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Builds the dishes JSON array by hand, and JSONObject.quote escapes each value. No images give
	 * []. A null name or url is written as "null". For example, two images give
	 * [{"name":"a","url":"u1"},{"name":"b","url":"u2"}].
	 */
	private String makeDishesJson(List<DraftImage> draftImages) {
		if (draftImages.size() == 0) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		int i = 0;
		// Writes every entry but the last with a trailing comma; i ends at size minus one, and the
		// last entry closes the array.
		for (i = 0; i < draftImages.size() - 1; i++) {
			sb.append("{\"name\":").append(JSONObject.quote(String.valueOf(draftImages.get(i).name))).append(",").append("\"url\":")
			.append(JSONObject.quote(String.valueOf(draftImages.get(i).url))).append("},");
		}
		sb.append("{\"name\":").append(JSONObject.quote(String.valueOf(draftImages.get(i).name))).append(",").append("\"url\":")
		.append(JSONObject.quote(String.valueOf(draftImages.get(i).url))).append("}]");
		return sb.toString();
	}

	/**
	 * A plain holder for a queued task; picId is read only for photo tasks.
	 */
	private class UploadTask {
		public int taskType = 0;
		public int picId = 0;
	}
}
