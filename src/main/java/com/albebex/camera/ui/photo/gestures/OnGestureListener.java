package com.albebex.camera.ui.photo.gestures;

/*******************************************************************************
 *
 * 手势监听类
 *
 *
 ******************************************************************************/
public interface OnGestureListener {
    /**
     * 进行移动处理
     * @param dx 移动的x距离
     * @param dy 移动的y距离
     */
    public void onDrag (float dx, float dy);

    /**
     * 进行缩放
     * @param scaleFactor 缩放的比例
     * @param focusX 缩放的焦点x
     * @param focusY 缩放的焦点y
     */
    public void onScale (float scaleFactor, float focusX, float focusY);

    /**
     * 进行fling效果
     * @param startX 开始fling的x位置
     * @param startY 开始fling的y位置
     * @param velocityX 开始fling的x方向的速度
     * @param velocityY 开始fling的y方向的速度
     */
    public void onFling (float startX, float startY, float velocityX, float velocityY);

}
