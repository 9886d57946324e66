// Stand-in for com.facebook.FacebookRequestError (Facebook Android SDK 3.x): the error of a Graph
// request, from the Graph's "error" object, its HTTP status, or the exception that stopped it.
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError
{
	private final int m_httpStatus;
	private final int m_errorCode;
	private final String m_errorType;
	private final String m_errorMessage;

	FacebookRequestError(int httpStatus, JSONObject error, String message)
	{
		m_httpStatus = httpStatus;
		m_errorCode = error != null ? error.optInt("code", -1) : -1;
		m_errorType = error != null ? error.optString("type", null) : null;
		m_errorMessage = error != null ? error.optString("message", message) : message;
	}

	public String getErrorMessage()
	{
		return m_errorMessage;
	}

	@Override
	public String toString()
	{
		return "{HttpStatus: " + m_httpStatus + ", errorCode: " + m_errorCode + ", errorType: " + m_errorType
			+ ", errorMessage: " + m_errorMessage + "}";
	}
}
