/*
 * Keeps a twitter4j access token in a private SharedPreferences file. save writes the token and
 * its secret, restore loads them back into a client that is not yet valid, isValid checks whether
 * a client holds an access token, and clearSavedSession erases both. Empty strings stand for no
 * token, so restore treats them as absent.
 */
package com.eltanix.bf_twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltanix.bf_core.debug.BFSDebug;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

final class TwitterSession
{
	private static final String KEY = "twitter-session";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String TOKEN_SECRET = "token_secret";

	public static boolean save(Context context, twitter4j.Twitter twitter)
	{
		boolean success = false;

		try
		{
			// With no access token, empty strings are written, which restore later treats as no
			// saved session.
			String token = "";
			String tokenSecret = "";
			AccessToken at = twitter.getOAuthAccessToken();
			if (at != null)
			{
				token = at.getToken();
				tokenSecret = at.getTokenSecret();
			}

			SharedPreferences prefs =
				context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(ACCESS_TOKEN, token);
			editor.putString(TOKEN_SECRET, tokenSecret);
			// commit writes synchronously and returns false if the write fails.
			if (editor.commit())
			{
				success = true;
			}
		}
		catch (Exception e)
		{
			BFSDebug.e("TwitterSession.save()", e);
		}

		return success;
	}

	public static boolean restore(Context context, twitter4j.Twitter twitter)
	{
		boolean success = true;

		try
		{
			// A client that already holds a valid token is left alone and reported as restored.
			if (isValid(twitter))
				return success;

			SharedPreferences prefs =
				context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
			String token = prefs.getString(ACCESS_TOKEN, "");
			String tokenSecret = prefs.getString(TOKEN_SECRET, "");

			// Both parts are needed: a stored token with an empty secret gives false and leaves
			// the client unchanged.
			if (token.length() > 0 && tokenSecret.length() > 0)
			{
				AccessToken at = new AccessToken(token, tokenSecret);
				twitter.setOAuthAccessToken(at);
			}
			else
			{
				success = false;
			}
		}
		catch (Exception e)
		{
			BFSDebug.e("TwitterSession.restore()", e);
			success = false;
		}

		return success;
	}

	public static boolean isValid(twitter4j.Twitter twitter)
	{
		try
		{
			// getOAuthAccessToken may throw IllegalStateException when no token is set, and with
			// only a request token set it tries the exchange with no PIN, which throws in twitter4j;
			// both count as invalid.
			if (twitter.getOAuthAccessToken() != null)
			{
				return true;
			}
		}
		catch (RuntimeException e)
		{
			// Not authenticated.
		}
		catch (TwitterException e)
		{
			BFSDebug.e("TwitterSession.isValid()", e);
		}
		return false;
	}

	public static void clearSavedSession(Context context)
	{
		SharedPreferences prefs =
			context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
}
