/*
 * Stand-in for the Facebook SDK 3.x FacebookException: the error a failed sign-in or dialog
 * reports.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
