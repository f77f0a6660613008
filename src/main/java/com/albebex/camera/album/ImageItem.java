/*
 * Carries a picked photo's path between screens inside a Parcel. writeToParcel writes only
 * imagePath, and CREATOR reads that one string back in the same order, so the two methods must
 * stay in step.
 */
package com.albebex.camera.album;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageItem implements Parcelable {
	public String imagePath;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imagePath);
	}

	public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
		public ImageItem createFromParcel(Parcel source) {
			ImageItem item = new ImageItem();
			item.imagePath = source.readString();
			return item;
		}

		public ImageItem[] newArray(int size) {
			return new ImageItem[size];
		}
	};
}
