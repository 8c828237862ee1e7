/* Stand-in for the Adobe Creative SDK's MIME types (the SDK can't be had). */
package com.adobe.creativesdk.foundation.storage;

public enum MimeType {
	MIMETYPE_PHOTOSHOP("image/vnd.adobe.photoshop");

	private final String value;

	MimeType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
