package com.albebex.camera.album;

import java.util.ArrayList;

/**
 * 一个相册
 * 
 */
public class ImageBucket
{
	/** 相册的图片个数 */
	public int count = 0;
	/** 相册名字 */
	public String bucketName;
	/** 相册中所有的图片信息 */
	public ArrayList<ImageItem> imageList;
}
