// Stand-in for com.facebook.Response (Facebook Android SDK 3.x): the Graph's JSON answer to a Request,
// as a GraphObject or a FacebookRequestError, with the next page from "paging.next".
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response
{
	public enum PagingDirection
	{
		NEXT,
	}

	private final Request m_request;
	private final GraphObject m_graphObject;
	private final FacebookRequestError m_error;

	Response(Request request, GraphObject graphObject, FacebookRequestError error)
	{
		m_request = request;
		m_graphObject = graphObject;
		m_error = error;
	}

	static Response fromHttp(Request request, int status, String body)
	{
		JSONObject json = null;
		try {
			json = new JSONObject(body);
		} catch (Exception e) {
			// A bare value such as "true" carries no graph object.
		}
		if (json != null && json.optJSONObject("error") != null) {
			return new Response(request, null, new FacebookRequestError(status, json.optJSONObject("error"), null));
		}
		if (status >= 400) {
			return new Response(request, null, new FacebookRequestError(status, null, "HTTP " + status + " " + body));
		}
		return new Response(request, json == null ? null : GraphObject.Factory.create(json, GraphObject.class), null);
	}

	public FacebookRequestError getError()
	{
		return m_error;
	}

	public GraphObject getGraphObject()
	{
		return m_graphObject;
	}

	public Request getRequestForPagedResults(PagingDirection direction)
	{
		JSONObject paging = m_graphObject == null ? null : m_graphObject.getInnerJSONObject().optJSONObject("paging");
		String next = paging == null ? null : paging.optString("next", null);
		return next == null || next.length() == 0 ? null : m_request.pageRequest(next);
	}
}
