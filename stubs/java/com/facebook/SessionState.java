// Stand-in for com.facebook.SessionState (Facebook Android SDK 3.x): the states the stand-in Session passes through.
package com.facebook;

/**
 * Unlike the SDK, there are no CREATED, CREATED_TOKEN_LOADED or OPENING states.
 */
public enum SessionState
{
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	boolean isOpened()
	{
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}
}
