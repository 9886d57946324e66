// Stand-in for com.facebook.widget.WebDialog (Facebook Android SDK 3.x): the feed and requests
// dialogs, whose local user sends what was built at once, through the Graph (POST me/feed,
// POST me/apprequests). The Graph's answer comes back as post_id (from "id") or request.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

/**
 * Posts the built parameters to the Graph and passes the returned id to the listener. Unlike the
 * SDK's WebDialog, which is a Dialog showing a web page, nothing is displayed, and the Context
 * given to a builder is ignored.
 */
public class WebDialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	private static class BuilderBase<CONCRETE extends BuilderBase<?>>
	{
		final Session m_session;
		final Bundle m_parameters;
		final String m_graphPath;
		final String m_answerKey;
		final String m_valueKey;
		OnCompleteListener m_listener;

		BuilderBase(Session session, Bundle parameters, String graphPath, String answerKey, String valueKey)
		{
			m_session = session;
			m_parameters = parameters != null ? new Bundle(parameters) : new Bundle();
			m_graphPath = graphPath;
			m_answerKey = answerKey;
			m_valueKey = valueKey;
		}

		@SuppressWarnings("unchecked")
		CONCRETE put(String key, String value)
		{
			if (value != null) {
				m_parameters.putString(key, value);
			}
			return (CONCRETE) this;
		}

		@SuppressWarnings("unchecked")
		public CONCRETE setOnCompleteListener(OnCompleteListener listener)
		{
			m_listener = listener;
			return (CONCRETE) this;
		}

		public WebDialog build()
		{
			return new WebDialog(this);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder>
	{
		public FeedDialogBuilder(Context context, Session session)
		{
			super(session, null, "me/feed", "id", "post_id");
		}

		public FeedDialogBuilder setName(String name) { return put("name", name); }
		public FeedDialogBuilder setDescription(String description) { return put("description", description); }
		public FeedDialogBuilder setLink(String link) { return put("link", link); }
		public FeedDialogBuilder setCaption(String caption) { return put("caption", caption); }
		public FeedDialogBuilder setPicture(String picture) { return put("picture", picture); }
		public FeedDialogBuilder setTo(String to) { return put("to", to); }
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder>
	{
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters)
		{
			super(session, parameters, "me/apprequests", "request", "request");
		}

		public RequestsDialogBuilder setMessage(String message) { return put("message", message); }
	}

	private final BuilderBase<?> m_builder;

	private WebDialog(BuilderBase<?> builder)
	{
		m_builder = builder;
	}

	/**
	 * No user can cancel here, so the listener never receives the
	 * FacebookOperationCanceledException that the SDK sends when the dialog is closed.
	 */
	public void show()
	{
		new Request(m_builder.m_session, m_builder.m_graphPath, m_builder.m_parameters, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				OnCompleteListener listener = m_builder.m_listener;
				if (listener == null) {
					return;
				}
				if (response.getError() != null) {
					listener.onComplete(null, new FacebookException(response.getError().getErrorMessage()));
					return;
				}
				Bundle values = new Bundle();
				GraphObject answer = response.getGraphObject();
				if (answer != null && !answer.getInnerJSONObject().isNull(m_builder.m_answerKey)) {
					values.putString(m_builder.m_valueKey, answer.getInnerJSONObject().optString(m_builder.m_answerKey));
				}
				listener.onComplete(values, null);
			}
		}).executeAsync();
	}
}
