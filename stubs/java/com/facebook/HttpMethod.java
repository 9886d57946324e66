// Stand-in for com.facebook.HttpMethod (Facebook Android SDK 3.x): the HTTP verb of a Graph request.
package com.facebook;

public enum HttpMethod
{
	GET,
	POST,
	DELETE,
}
