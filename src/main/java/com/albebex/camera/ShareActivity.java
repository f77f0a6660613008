/*
 * Shows the edited draft image and lets the user send it through IWXAPI either to a chat session
 * or to the timeline, then leaves the flow. onCreate reads the image path from the first draft
 * entry, or from the saved state on re-creation, and decodes it once into photo. Both share
 * buttons build their request from that same bitmap. After decoding, onCreate clears the draft,
 * the two ResourceTaker location checks and the "draft_check" preference, so from then on the path
 * survives only through onSaveInstanceState. The next button releases the bitmap, sets
 * BACK_FROM_LOCATIONSEL and finishes.
 */
package com.albebex.camera;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.DraftImage;
import com.albebex.camera.db.Post;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.albebex.camera.wxapi.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

public class ShareActivity extends _AbstractActivity {
	private IWXAPI iwxapi;
	private Post post;
	private Bitmap photo;
	private String editpic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		// Creates the API object for the configured app id and registers that same id; both share
		// buttons send through this one instance.
		iwxapi = WXAPIFactory.createWXAPI(this, this.getString(R.string.wechat_id), true);
		iwxapi.registerApp(this.getString(R.string.wechat_id));

		post = (Post)this.getIntent().getSerializableExtra("post");

		aQuery = new AQuery(this);
		aQuery.id(R.id.next_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After recycle the bitmap can no longer be drawn or shared, so the share buttons
				// must not run after this, and the image view lets go of it first.
				aQuery.id(R.id.iamge_share_photo).image((Bitmap) null);
				photo.recycle();
				ResourceTaker.BACK_FROM_LOCATIONSEL = true;
				finish();
			}
		});
		// On a first creation this list must hold at least one entry, because get(0) on an empty
		// list throws IndexOutOfBoundsException.
		List<DraftImage> draftImages = Utils.getDraftImages(this);
		// The draft is cleared below, so a recreated screen takes the image path from its saved state.
		editpic = savedInstanceState == null ? draftImages.get(0).editpic : savedInstanceState.getString("editpic");
		photo = BitmapFactory.decodeFile(editpic);
		aQuery.id(R.id.iamge_share_photo).image(photo);
		aQuery.id(R.id.btnShareFriend).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WXImageObject imgObj = new WXImageObject(photo);

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;

				// The scale ignores aspect ratio, so a 400x300 photo becomes a stretched 100x100
				// thumbnail; only the full bitmap travels in the image object.
				Bitmap thumb = Bitmap.createScaledBitmap(photo, 100, 100, true);
				msg.thumbData = Util.bmpToByteArray(thumb, false);

				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				// The id is kept in shared static state, and each share overwrites the previous
				// one, so only the latest request's id remains there.
				ResourceTaker.wechat_transaction = req.transaction;
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;

				// 调用api接口发送数据到微信
				iwxapi.sendReq(req);
			}
		});
		// Same steps as the friend button; only the scene differs, so the image goes to the
		// timeline instead of a chat session.
		aQuery.id(R.id.btnShareTimeline).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WXImageObject imgObj = new WXImageObject(photo);

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = imgObj;

				Bitmap thumb = Bitmap.createScaledBitmap(photo, 100, 100, true);
				msg.thumbData = Util.bmpToByteArray(thumb, false);

				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				ResourceTaker.wechat_transaction = req.transaction;
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;

				// 调用api接口发送数据到微信
				iwxapi.sendReq(req);
			}
		});

		// Runs after the draft image is decoded into photo, so the bitmap shown and shared is
		// already in memory.
		Utils.clearDraft(this);
		ResourceTaker.CHECK_LOCATIONA = null;
		ResourceTaker.CHECK_LOCATIONB = null;
		
		// commit writes the empty value synchronously before onCreate returns.
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString("draft_check", "");
		ed.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The draft is already cleared by now, so this saved path is the only way a recreated
		// screen finds its image again.
		outState.putString("editpic", editpic);
	}

	/**
	 * Empty override, so the back key does nothing here; the next button is the way out.
	 */
	@Override
	public void onBackPressed() {
	}
}
