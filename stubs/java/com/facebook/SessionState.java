/*
 * Stand-in for the Facebook SDK 3.x SessionState: a sign-in service; no session ever opens
 * here, so a session is only ever in one of the closed states.
 */
package com.facebook;

public enum SessionState {
	CLOSED_LOGIN_FAILED,
	CLOSED
}
