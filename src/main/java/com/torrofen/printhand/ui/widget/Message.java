package com.torrofen.printhand.ui.widget;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One entry of a printed conversation: type 0 is the conversation's heading (name and address
 * only), type 1 a message with its sender, time, subject, text and attached images. Parcelable,
 * as the preview keeps its entries with the conversations it was given.
 */
public class Message implements Parcelable {

	public final int type;
	public final String name;
	public final String address;
	public final String time;
	public final String subject;
	public final String body;
	public final List<Uri> attachments;

	public Message(int type, String name, String address, String time, String subject, String body, List<Uri> attachments) {
		this.type = type;
		this.name = name;
		this.address = address;
		this.time = time;
		this.subject = subject;
		this.body = body;
		this.attachments = attachments;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(time);
		dest.writeString(subject);
		dest.writeString(body);
		dest.writeTypedList(attachments);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

		public Message createFromParcel(Parcel in) {
			return new Message(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.createTypedArrayList(Uri.CREATOR));
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
