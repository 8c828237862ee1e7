package com.torrofen.printhand.mail;

public class MessagingException extends Exception {

	boolean permanent = false;

	public MessagingException(String message) {
		super(message);
	}

	/**
	 * Construct a new exception with a detail message and a cause.
	 *
	 * @param message  The detail message, or null to create a new exception with no detail message.
	 * @param throwable  The cause, or null if the cause is nonexistent or unknown.
	 */
	public MessagingException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public MessagingException(String message, boolean perm) {
		super(message);
		permanent = perm;
	}

	public void setPermanent(boolean perm) {
		permanent = perm;
	}

}
