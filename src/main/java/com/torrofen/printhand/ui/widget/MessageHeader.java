package com.torrofen.printhand.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A conversation in the messages list: its thread, the other party's name and address, the last
 * subject and date, how many messages it holds and whether all are read. Parcelable, so the
 * chosen conversations travel to ActivityPreviewMessages in the "data" extra.
 */
public class MessageHeader implements Parcelable {

	public final long threadId;
	public final String name;
	public final String address;
	public final String subject;
	public final String date;
	public final int messageCount;
	public final boolean read;

	public MessageHeader(long threadId, String name, String address, String subject, String date, int messageCount, boolean read) {
		this.threadId = threadId;
		this.name = name;
		this.address = address;
		this.subject = subject;
		this.date = date;
		this.messageCount = messageCount;
		this.read = read;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(threadId);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(subject);
		dest.writeString(date);
		dest.writeInt(messageCount);
		dest.writeInt(read ? 1 : 0);
	}

	public static final Parcelable.Creator<MessageHeader> CREATOR = new Parcelable.Creator<MessageHeader>() {

		public MessageHeader createFromParcel(Parcel in) {
			return new MessageHeader(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt() != 0);
		}

		public MessageHeader[] newArray(int size) {
			return new MessageHeader[size];
		}
	};
}
