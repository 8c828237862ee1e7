/*
 * Stand-in for the MMS app's media model (see n): one part of the message, text or media.
 */
package com.android.mms.d;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduPart;

import java.io.InputStream;

public class f {

	private final Context context;
	private final PduPart part;
	private final String contentType;

	f(Context context, PduPart part) {
		this.context = context;
		this.part = part;
		this.contentType = part.getContentType() == null ? "" : new String(part.getContentType()).toLowerCase();
	}

	boolean isText() {
		return contentType.equals("text/plain");
	}

	boolean isMedia() {
		return contentType.startsWith("image/") || contentType.startsWith("video/") || contentType.startsWith("audio/");
	}

	/** Whether the part is DRM-protected. */
	public boolean k() {
		return contentType.startsWith("application/vnd.oma.drm");
	}

	/** Where the part is stored. */
	public Uri c() {
		return part.getDataUri();
	}

	/** The part's text. */
	public String n() {
		try {
			byte[] data = part.getData();
			if (data == null && part.getDataUri() != null) {
				InputStream in = context.getContentResolver().openInputStream(part.getDataUri());
				try {
					data = in.readAllBytes();
				} finally {
					in.close();
				}
			}
			if (data == null) {
				return "";
			}
			return part.getCharset() == 0 ? new String(data, "UTF-8") : new String(data, CharacterSets.getMimeName(part.getCharset()));
		} catch (Exception e) {
			return "";
		}
	}
}
