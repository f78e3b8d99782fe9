/*
 * Checked exception that narrows MessagingException to a login case, holding only the cause it was
 * constructed with.
 */
package com.lanvebex.derived_object.messaging.exception;

public class LoginMessagingException extends MessagingException {

	private static final long serialVersionUID = -6251867349226581471L;

	public LoginMessagingException(Exception e) {
		super(e);
	}
}
