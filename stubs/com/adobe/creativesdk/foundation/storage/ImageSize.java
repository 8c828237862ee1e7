/* Stand-in for the Adobe Creative SDK's image size (the SDK can't be had). */
package com.adobe.creativesdk.foundation.storage;

public final class ImageSize {

	public final float width;
	public final float height;

	public ImageSize(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
