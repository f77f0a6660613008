/*
 * Shows a grid of image folders loaded through AlbumHelper; tapping a folder hands that folder's
 * image list to PhotoSelActivity and closes this screen. Any of the three caller flags
 * ("from_card_edit", "sel_business_photo", "sel_userinfo_photo") found on the incoming intent is
 * copied to the outgoing one, and Back uses the same flags to pick which screen to reopen. Data
 * and grid are rebuilt in both onCreate and onResume, so a first launch loads them twice.
 */
package com.albebex.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.album.AlbumHelper;
import com.albebex.camera.album.ImageBucket;
import com.albebex.camera.album.ImageBucketAdapter;

import java.util.List;

public class AlbumActivity extends _AbstractActivity {
	// 存放1级文件夹列表
	private List<ImageBucket> dataList;
	private AlbumHelper helper;
	/**
	 * Bundle key under which the tapped folder's image list travels to PhotoSelActivity.
	 */
	public static final String BUNDLE_IMAGE_LIST = "bundle_images";
	/**
	 * Static, so the decoded default photo is shared across instances; every initData call decodes
	 * and replaces it.
	 */
	public static Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_bucket);

		helper = AlbumHelper.getHelper();
		// The helper must be initialised with this context before initData asks it for folders.
		helper.init(this);

		// 返回按钮
		this.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});

		initData();
		initView();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		dataList = helper.getImagesBucketList(false);
		bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.default_photo);
	}
	
	/**
	 * Repeats the whole setup, so folders added while away show up when the screen returns, with a
	 * fresh adapter.
	 */
	protected void onResume() {
		helper = AlbumHelper.getHelper();
		helper.init(this);
		
		initData();
		initView();
		super.onResume();
	};
	
	/**
	 * 初始化view视图
	 */
	private void initView() {

		GridView gridView = (GridView) findViewById(R.id.gridview);
		ImageBucketAdapter adapter = new ImageBucketAdapter(AlbumActivity.this, dataList);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AlbumActivity.this, PhotoSelActivity.class);
				Bundle bundle = new Bundle();
				// Position indexes dataList directly, which is valid because the adapter was built
				// from this same list.
				bundle.putParcelableArrayList(BUNDLE_IMAGE_LIST, dataList.get(position).imageList);
				intent.putExtras(bundle);
				if(getIntent().getBooleanExtra("from_card_edit", false)){
					intent.putExtra("from_card_edit", true);
				}
				if(getIntent().getBooleanExtra("sel_business_photo", false)){
					intent.putExtra("sel_business_photo", true);
				}
				if(getIntent().getBooleanExtra("sel_userinfo_photo", false)){
					intent.putExtra("sel_userinfo_photo", true);
				}
				startActivity(intent);
				// Finishing here means Back on the photo screen does not return to this grid.
				finish();
			}
		});
	}

	/**
	 * Flags are checked in order and the first one set wins; with none set, the default Back
	 * behaviour applies.
	 */
	public void onBackPressed() {
		if (getIntent().getBooleanExtra("from_card_edit", false)){
			Intent intent = new Intent(this, CardEditActivity.class);
			startActivity(intent);
			finish();
		} else if (getIntent().getBooleanExtra("sel_business_photo", false)){
			Intent intent = new Intent(this, LocationSelActivity.class);
			startActivity(intent);
			finish();
		} else if (getIntent().getBooleanExtra("sel_userinfo_photo", false)){
			Intent intent = new Intent(this, UserInfoActivity.class);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
