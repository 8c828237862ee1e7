package com.torrofen.printhand.ui.widget;

import android.net.Uri;

import java.util.List;

/**
 * One entry of a printed conversation: type 0 is the conversation's heading (name and address
 * only), type 1 a message with its sender, time, subject, text and attached images.
 */
public class Message {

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
}
