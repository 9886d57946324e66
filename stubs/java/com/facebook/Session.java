// Stand-in for com.facebook.Session (Facebook Android SDK 3.x). No sign-in service here: a session
// opened with UI is a signed-in local user holding a fresh token and the permissions asked for;
// without UI and no open session, openActiveSession returns null. New permissions are granted by
// the local user. State callbacks are delivered on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest
	{
		final List<String> m_permissions;
		StatusCallback m_callback;

		/**
		 * The activity is ignored here, while the SDK starts the permission dialog from it.
		 */
		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			m_permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback)
		{
			m_callback = callback;
			return this;
		}
	}

	private static volatile Session s_activeSession;

	private final List<StatusCallback> m_callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private final List<String> m_permissions = new CopyOnWriteArrayList<String>();
	private volatile String m_accessToken;
	private volatile SessionState m_state;

	public static Session getActiveSession()
	{
		return s_activeSession;
	}

	/**
	 * The activity is ignored here, while the SDK shows its login UI from it.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback)
	{
		Session session = s_activeSession;
		if (session == null || !session.isOpened()) {
			if (!allowLoginUI) {
				return null;
			}
			// The login UI is "shown" and the local user signs in.
			session = new Session();
			session.m_permissions.addAll(permissions);
			session.m_accessToken = "local-" + UUID.randomUUID().toString().replace("-", "");
			session.m_state = SessionState.OPENED;
			s_activeSession = session;
		}
		if (callback != null) {
			session.m_callbacks.add(callback);
		}
		session.notifyState(session.m_state, null, null);
		return session;
	}

	public boolean isOpened()
	{
		return m_state != null && m_state.isOpened();
	}

	public String getAccessToken()
	{
		return m_accessToken;
	}

	public List<String> getPermissions()
	{
		return new ArrayList<String>(m_permissions);
	}

	public void removeCallback(StatusCallback callback)
	{
		m_callbacks.remove(callback);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// The stand-in starts no login activity, so no result belongs to it.
		return false;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request)
	{
		if (!isOpened()) {
			notifyState(m_state, new FacebookException("Session is not open"), request.m_callback);
			return;
		}
		for (String permission : request.m_permissions) {
			if (!m_permissions.contains(permission)) {
				m_permissions.add(permission);
			}
		}
		m_state = SessionState.OPENED_TOKEN_UPDATED;
		notifyState(m_state, null, request.m_callback);
	}

	public void closeAndClearTokenInformation()
	{
		m_accessToken = null;
		m_permissions.clear();
		m_state = SessionState.CLOSED;
		notifyState(m_state, null, null);
	}

	private void notifyState(final SessionState state, final Exception exception, final StatusCallback extra)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Callbacks removed before delivery are not called.
				for (StatusCallback callback : m_callbacks) {
					if (m_callbacks.contains(callback)) {
						callback.call(Session.this, state, exception);
					}
				}
				if (extra != null) {
					extra.call(Session.this, state, exception);
				}
			}
		});
	}
}
