/*
 * Checked base exception for messaging, built either around a causing exception or from a plain
 * message.
 */
package com.lanvebex.derived_object.messaging.exception;

public class MessagingException extends Exception {

	private static final long serialVersionUID = -3322640404890783777L;

	/**
	 * Exception's cause constructor sets the message to the cause's toString, or null when the
	 * cause is null.
	 */
	public MessagingException(Exception exception) {
		super(exception);
	}

	public MessagingException(String message) {
		super(message);
	}

}
