/*
 * Fills two avatar views and two nickname views from the cached ResourceTaker.userInfo. On enter
 * it snapshots the share layout as a bitmap and posts it to the timeline through IWXAPI, with a
 * fixed description.
 */
package com.albebex.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.ImageOptions;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.wxapi.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class StephenActivity extends _AbstractActivity {
	private IWXAPI iwxapi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fucking_stephen);

		iwxapi = WXAPIFactory.createWXAPI(this, this.getString(R.string.wechat_id), true);
		iwxapi.registerApp(this.getString(R.string.wechat_id));

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageOptions options = new ImageOptions();
		options.round = 66;
		// ResourceTaker.userInfo and its avatar must be non-null here, since both are dereferenced
		// without a check.
		String avatar = ResourceTaker.userInfo.avatar;
		// A URL ending in "/0" has its final "0" replaced, so ".../0" becomes ".../132"; any other
		// URL gets "!132" appended, so "a.jpg" becomes "a.jpg!132".
		if (avatar.endsWith("/0")) {
			avatar = avatar.substring(0, avatar.length() - 1) + "132";
		} else {
			avatar = avatar + "!132";
		}
		cQuery.id(R.id.imgNewAvatar).image(avatar, options);
		cQuery.id(R.id.imgNewShareAvatar).image(avatar, options);
		cQuery.id(R.id.txtNewNickName).text(ResourceTaker.userInfo.nickname);
		cQuery.id(R.id.txtNewShareNickName).text(ResourceTaker.userInfo.nickname);

		cQuery.id(R.id.btnEnter).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View shareView = cQuery.id(R.id.layoutFuckingShare).getView();
				// The drawing cache is built on each click, so the snapshot matches the layout as
				// currently shown.
				shareView.setDrawingCacheEnabled(true);
				shareView.buildDrawingCache();
				Bitmap snapshot = shareView.getDrawingCache();

				WXMediaMessage msg = new WXMediaMessage();
				WXImageObject img = new WXImageObject();
				// The snapshot is scaled to 720x1230 whatever its own size, then sent as raw bytes
				// in imageData; unlike ShareActivity, no thumbnail is set.
				img.imageData = Util.bmpToByteArray(Bitmap.createScaledBitmap(snapshot, 720, 1230, true), false);
				msg.mediaObject = img;
				msg.description = "天天吃货";
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// This transaction id is not stored in ResourceTaker, so nothing else can match a
				// reply to it.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				iwxapi.sendReq(req);
			}
		});
	}
}
