/*
 * Stand-in for the MMS app's slide model (see n): a text and a picture, sound or video.
 */
package com.android.mms.d;

public class m {

	f text;
	f media;

	/** Whether the slide has text. */
	public boolean c() {
		return text != null;
	}

	/** The slide's text. */
	public f e() {
		return text;
	}

	/** Whether the slide has a picture, sound or video. */
	public boolean d() {
		return media != null;
	}

	/** The slide's picture, sound or video. */
	public f f() {
		return media;
	}
}
