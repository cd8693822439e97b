/*
 * Stand-in for the Facebook SDK 3.x FacebookOperationCanceledException: the error of a dialog
 * that ended without doing anything.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
