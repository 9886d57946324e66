// Stand-in for com.facebook.Request (Facebook Android SDK 3.x): a real HTTP call (HttpURLConnection)
// to the Graph at the base URL of system property facebook.graphBaseURL (default the public Graph
// host): path, parameters and the session's access_token in, JSON out as a Response. executeAsync
// runs on a background thread and delivers the callback on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Turns the parameters and session token into a query string or form body, sends it with
 * HttpURLConnection and wraps the reply as a Response.
 */
public class Request
{
	public static final String GRAPH_BASE_URL_PROPERTY = "facebook.graphBaseURL";

	public interface Callback
	{
		void onCompleted(Response response);
	}

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback
	{
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session m_session;
	private final String m_graphPath;
	private final Bundle m_parameters;
	private final HttpMethod m_method;
	private Callback m_callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod)
	{
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		m_session = session;
		m_graphPath = graphPath;
		m_parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		m_method = httpMethod != null ? httpMethod : HttpMethod.GET;
		m_callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback)
	{
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphObject obj = response.getGraphObject();
				// The GraphUserCallback is called with no null check, so a null callback throws
				// here, while the SDK skips a null callback.
				callback.onCompleted(obj == null ? null : GraphObject.Factory.create(obj.getInnerJSONObject(), GraphUser.class), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback)
	{
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				callback.onCompleted(usersOf(response), response);
			}
		});
	}

	/** The users in the response's "data" array; null when it has none. */
	static List<GraphUser> usersOf(Response response)
	{
		GraphObject obj = response.getGraphObject();
		JSONArray data = obj == null ? null : obj.getInnerJSONObject().optJSONArray("data");
		if (data == null) {
			return null;
		}
		List<GraphUser> users = new ArrayList<GraphUser>();
		for (int i = 0; i < data.length(); i++) {
			users.add(GraphObject.Factory.create(data.optJSONObject(i), GraphUser.class));
		}
		return users;
	}

	public void setCallback(Callback callback)
	{
		m_callback = callback;
	}

	/**
	 * Returns nothing, unlike the SDK, whose executeAsync returns the task it starts. The work
	 * runs on a new daemon thread rather than an AsyncTask.
	 */
	public void executeAsync()
	{
		final Handler main = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final Response response = execute();
				main.post(new Runnable() {
					@Override
					public void run() {
						if (m_callback != null) {
							m_callback.onCompleted(response);
						}
					}
				});
			}
		}, "FacebookRequest");
		thread.setDaemon(true);
		thread.start();
	}

	/** A GET of an absolute next-page URL the Graph handed back. */
	Request pageRequest(String url)
	{
		return new Request(m_session, url, null, HttpMethod.GET, null);
	}

	Response execute()
	{
		HttpURLConnection connection = null;
		try {
			StringBuilder query = new StringBuilder();
			for (String key : m_parameters.keySet()) {
				Object value = m_parameters.get(key);
				if (value != null) {
					appendParameter(query, key, String.valueOf(value));
				}
			}
			String token = m_session != null ? m_session.getAccessToken() : null;
			String url;
			if (m_graphPath.startsWith("http://") || m_graphPath.startsWith("https://")) {
				url = m_graphPath;
			} else {
				String base = System.getProperty(GRAPH_BASE_URL_PROPERTY, "https://graph.facebook.com");
				url = base.replaceAll("/+$", "") + "/" + m_graphPath.replaceAll("^/+", "");
			}
			if (token != null && !url.contains("access_token=")) {
				appendParameter(query, "access_token", token);
			}
			boolean hasBody = m_method == HttpMethod.POST;
			if (!hasBody && query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(m_method.name());
			if (hasBody) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			return Response.fromHttp(this, status, readText(in));
		} catch (Exception e) {
			return new Response(this, null, new FacebookRequestError(-1, null, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void appendParameter(StringBuilder query, String key, String value) throws Exception
	{
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	private static String readText(InputStream in) throws Exception
	{
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int len;
		while ((len = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, len);
		}
		in.close();
		return buffer.toString("UTF-8");
	}
}
