/*
 * Clickable span for a commenter's name: it draws the text bold in a fixed color without
 * underline, and a tap opens DiaryActivity with the user's id and name as extras.
 */
package com.pelrinor.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.albebex.camera.DiaryActivity;

public class CommentNameClickableSpan extends ClickableSpan{
	String name;
	int id;
	Context mContext;

	/**
	 * userId is kept as id and sent as the user_id extra, name as user_name.
	 */
	public CommentNameClickableSpan(String name, int userId, Context context) {
		this.name = name;
		this.id = userId;
		mContext = context;
	}

	@Override
	public void updateDrawState(TextPaint ds) {// 改变文本的样式
		ds.setColor(Color.parseColor("#F88421"));
		ds.setUnderlineText(false);// 去掉下划线
		ds.setTypeface(Typeface.create("Helvetica", Typeface.BOLD)); // 字体风格
	}

	@Override
	public void onClick(View widget) {
		// 处理被点击之后的动作
		mContext.startActivity(new Intent(mContext, DiaryActivity.class).putExtra("user_id", id).putExtra("user_name", name));
	}
}
