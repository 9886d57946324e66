/*
 * Starts TweetActivity for one tweet and forwards its result code to native code. doTweet stores
 * the native handle, then on the main thread launches the activity for a result and registers this
 * object as a lifecycle listener so onActivityResult receives the outcome. The listener is removed
 * once the matching result arrives. If there is no main activity, tweet reports -1 to native code
 * at once.
 */
package com.eltanix.bf_twitter;

import android.app.Activity;
import android.content.Intent;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;

public class Twitter extends LifecycleListener
{
	public Twitter(String app_id, String secret)
	{
		m_appID = app_id;
		m_secret = secret;
	}

	public boolean canTweet()
	{
		return true;
	}

	private boolean doTweet( final String message, final String url, final byte[] image, long handle )
	{
		boolean started;
		// Only the most recent handle is kept, and a result is reported against whichever handle
		// is stored when it arrives.
		m_handle = handle;

		final Activity activity = ApplicationContext.getMainActivityInstance();
		if( activity != null )
		{
			ApplicationContext.runOnMainThread( new Runnable() {
				public void run()
				{
					Intent start_twitter_intent = new Intent( activity, TweetActivity.class );
					start_twitter_intent.putExtra( TweetActivity.EXTRA_TWEET_TEXT, message );
					start_twitter_intent.putExtra( TweetActivity.EXTRA_TWEET_URL, url );
					start_twitter_intent.putExtra( TweetActivity.EXTRA_APP_ID, m_appID );
					start_twitter_intent.putExtra( TweetActivity.EXTRA_SECRET, m_secret );

					ApplicationContext.getLifecycleProvider().addLifecycleListener(Twitter.this);
					activity.startActivityForResult( start_twitter_intent, TWITTER_REQUEST_CODE );
				}
			});

			started = true;
		}
		else
		{
			started = false;
		}

		return started;
	}

	public void tweet( String message, long handle )
	{
		boolean tweet_started = doTweet( message, null, null, handle );
		if( !tweet_started )
		{
			// doTweet set m_handle just before, so it equals handle here.
			nativeTweet( /*errorCode=*/-1, m_handle );
		}
	}

	public void tweet( String message, String url, byte[] image, long handle )
	{
		boolean tweet_started = doTweet( message, url, image, handle );
		if( !tweet_started )
		{
			nativeTweet( /*errorCode=*/-1, m_handle );
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Registered once per tweet, just before the activity starts; only the tweet's own result
		// reaches nativeTweet.
		if( requestCode == TWITTER_REQUEST_CODE )
		{
			ApplicationContext.getLifecycleProvider().removeLifecycleListener( this );
			nativeTweet( resultCode, m_handle );
		}
	}

	public interface ResponseCallback
	{
		public void call( int code, Exception error );
	}

	private long m_handle;

	private static final int TWITTER_REQUEST_CODE = 45322;

	private String m_appID = "";
	private String m_secret = "";

	public static native void nativeTweet(int resultCode, long handle);
}
