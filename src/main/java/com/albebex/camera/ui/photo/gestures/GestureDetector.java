package com.albebex.camera.ui.photo.gestures;

import android.view.MotionEvent;

/*******************************************************************************
 *
 * 进行图片手势的检测
 *
 *
 ******************************************************************************/
public interface GestureDetector {

    /**
     * 事件进行处理
     * @param event 需要处理的事件
     * @return 返回事件是否处理完成
     */
    public abstract boolean onTouchEvent(MotionEvent event);

    /**
     * 确定是否正在缩放
     * @return 返回是否正在缩放
     */
    public abstract boolean isScaling();

    /**
     * 设置手势监听类
     * @param listener 手势监听类
     */
    public abstract void setOnGestureListener(OnGestureListener listener);
}
