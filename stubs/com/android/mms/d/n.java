/*
 * Stand-in for the MMS app's slideshow model (the platform Messaging app's classes can't be had),
 * under the names its callers use: the slides of a message's PDU body, in part order, each with
 * at most one text and one picture, sound or video.
 */
package com.android.mms.d;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;

import java.util.ArrayList;

public class n extends ArrayList<m> {

	private n() {
	}

	/** The slideshow of a PDU body. */
	public static n a(Context context, PduBody body) {
		n slideshow = new n();
		m slide = null;
		for (int i = 0; i < body.getPartsNum(); i++) {
			PduPart part = body.getPart(i);
			f media = new f(context, part);
			if (media.isText()) {
				if (slide == null || slide.c()) {
					slide = new m();
					slideshow.add(slide);
				}
				slide.text = media;
			} else if (media.isMedia()) {
				if (slide == null || slide.d()) {
					slide = new m();
					slideshow.add(slide);
				}
				slide.media = media;
			}
		}
		return slideshow;
	}

	/** The slideshow of the stored message at the given uri. */
	public static n a(Context context, Uri uri) throws MmsException {
		return a(context, ((MultimediaMessagePdu) PduPersister.getPduPersister(context).load(uri)).getBody());
	}

	/** The slide at the given index. */
	public m d(int index) {
		return get(index);
	}
}
