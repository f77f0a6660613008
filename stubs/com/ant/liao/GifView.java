// Stand-in for the GifView library: shows the drawable resource it is given (an animated
// drawable is started).
package com.ant.liao;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {
	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A GIF resource shows as a still image here, while the library's GifView plays its frames.
	 */
	public void setGifImage(int resId) {
		setImageResource(resId);
		if (getDrawable() instanceof Animatable)
			((Animatable) getDrawable()).start();
	}
}
