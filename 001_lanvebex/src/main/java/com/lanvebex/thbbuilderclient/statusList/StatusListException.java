package com.lanvebex.thbbuilderclient.statusList;

/**
 * Checked error for status-list failures, carrying either a message or a wrapped cause.
 */
public class StatusListException extends Exception {

	private static final long serialVersionUID = 5376913968017575509L;

	public StatusListException(String msg) {
		super(msg);
	}
	public StatusListException(Exception e) {
		super(e);
	}

}
