/*
 * Runs a compose-and-post flow for one tweet and reports the outcome through setResult. onCreate
 * builds the text from the text and URL extras, creates a twitter4j client with the consumer key
 * and secret, and restores a saved access token. A background task then fetches a request token
 * and shows either the compose sheet, if the client already holds a valid token, or the
 * authorization web page. When that page loads, injected JavaScript passes the shown PIN to
 * checkForPIN, which calls authenticate to exchange and save an access token before showing the
 * sheet; doTweet posts the edited text on a worker thread.
 */
package com.eltanix.bf_twitter;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.debug.BFSDebug;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TweetActivity extends Activity
{
	public static final String EXTRA_APP_ID = "__bfs_tweet_activity_app_id";
	public static final String EXTRA_SECRET = "__bfs_tweet_activity_secret";
	public static final String EXTRA_TWEET_TEXT = "__bfs_tweet_activity_tweet_text";
	public static final String EXTRA_TWEET_URL = "__bfs_tweet_activity_tweet_url";
	public static final String EXTRA_HANDLE = "__bfs_tweet_activity_handle";
	/**
	 * Compared with String.length(), which counts UTF-16 units.
	 */
	public static int MaxTweetLength = 140;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		BFSDebug.i("TweetActivity.onCreate()");
		super.onCreate(savedInstanceState);

		// Get the tweet text.
		m_tweetText = getIntent().getStringExtra( EXTRA_TWEET_TEXT );
		if( m_tweetText.length() > MaxTweetLength )
		{
			setResult( TwitterResponseCode_ErrorMessageTooLong );
		}

		// Append URL to tweet text.
		String tweetURL = getIntent().getStringExtra( EXTRA_TWEET_URL );
		if( tweetURL != null )
		{
			// The URL is appended with no separator and the check runs again on the combined text:
			// 130 characters of text plus a 20-character URL make 150, over the limit, so the
			// activity ends with the CannotAddURL result.
			m_tweetText += tweetURL;
			if( m_tweetText.length() > MaxTweetLength )
			{
				setResult( TwitterResponseCode_ErrorMessageCannotAddURL );
				finish();
				return;
			}
		}

		String app_id = getIntent().getStringExtra(EXTRA_APP_ID);
		String secret = getIntent().getStringExtra(EXTRA_SECRET);

		// This needs to be displayed *before* showTweetUI()
		runOnUiThread( new Runnable() {
			public void run()
			{
				setContentView( R.layout.twitter );
			}
		});

		m_twitterInstance = new TwitterFactory().getInstance();
		m_twitterInstance.setOAuthConsumer( app_id, secret );
		TwitterSession.restore( ApplicationContext.getMainActivityInstance(), m_twitterInstance );
		// Cancelled is the default result, so leaving without posting reports it; a successful
		// post or a failed authentication replaces it.
		setResult( TwitterResponseCode_ErrorTweetCancelled );

		new AsyncTask<Void, Void, Void>()
		{
			public Void doInBackground( Void... nothing )
			{
				try
				{
					// On failure m_requestToken stays null, so showAuthUI returns false and the
					// activity finishes; with a valid restored session the request token is never
					// read.
					m_requestToken = m_twitterInstance.getOAuthRequestToken();
				}
				catch( Exception e )
				{
					BFSDebug.e("TweetActivity.getRequestToken()", e);
				}

				if( TwitterSession.isValid( m_twitterInstance ) )
				{
					if( !showTweetUI() )
					{
						finish();
					}
				}
				else if( !showAuthUI() )
				{
					finish();
				}

				return null;
			}
		}.execute();
	}

	private void setActivitySpinnerEnabled( boolean enabled )
	{
		final ProgressBar spinner = (ProgressBar)findViewById( R.id.twitter_spinner );

		if( enabled )
		{
			spinner.setVisibility( ProgressBar.VISIBLE );
		}
		else
		{
			// INVISIBLE keeps the spinner's space in the layout, unlike GONE.
			spinner.setVisibility( ProgressBar.INVISIBLE );
		}
	}

	private boolean showAuthUI()
	{
		boolean successful;
		final RequestToken token = getRequestToken();

		if( token != null )
		{
			runOnUiThread( new Runnable() {
				public void run()
				{
					WebView webview = (WebView)findViewById( R.id.twitter_webview );
					webview.setVisibility( WebView.VISIBLE );

					webview.setWebViewClient( new Client() );
					// The name bfstweet is the one called by the script injected in
					// Client.onPageFinished, and that script needs JavaScript enabled to run.
					webview.addJavascriptInterface( new JavascriptInterface(), "bfstweet" );
					webview.getSettings().setJavaScriptEnabled( true );
					webview.loadUrl( token.getAuthorizationURL() );
					webview.getSettings().setDomStorageEnabled( true );
				}
			});
			// This reports only that loading was scheduled on the UI thread; the page itself loads
			// later.
			successful = true;
		}
		else
		{
			successful = false;
		}

		return successful;
	}

	private boolean showTweetUI()
	{
		runOnUiThread( new Runnable() {
			public void run()
			{
				WebView webview = (WebView)findViewById( R.id.twitter_webview );
				webview.setVisibility( WebView.GONE );

				RelativeLayout sheet = (RelativeLayout)findViewById( R.id.twitter_tweetsheet );
				sheet.setVisibility( RelativeLayout.VISIBLE );

				TextView view = (TextView)findViewById( R.id.twitter_text );
				// A null or empty text leaves the field as it is.
				if( m_tweetText != null && m_tweetText.length() > 0 )
				{
					view.setText( m_tweetText );
				}
			}
		});

		return true;
	}

	public void doTweet( View view )
	{
		final TextView textView = (TextView)findViewById( R.id.twitter_text );
		// Checks the field's current text, which the user may have edited since showTweetUI filled
		// it.
		final String tweetText = textView.getText().toString();
		if( tweetText == null || tweetText.length() == 0 )
		{
			Toast.makeText( this, "Unable to post empty tweet.", Toast.LENGTH_SHORT ).show();
		}
		else if( tweetText.length() > MaxTweetLength )
		{
			Toast.makeText( this, "Tweet cannot exceed 140 characters.", Toast.LENGTH_SHORT ).show();
		}
		else
		{
			setActivitySpinnerEnabled( true );

			(new Thread( new Runnable() {
				public void run()
				{
					try
					{
						m_twitterInstance.updateStatus( tweetText );

						Handler handler = ApplicationContext.getMainHandlerInstance();
						handler.post( new Runnable() {
							public void run()
							{
								setActivitySpinnerEnabled( false );
								Toast.makeText( TweetActivity.this, "Tweet posted.", Toast.LENGTH_SHORT ).show();
								setResult( TwitterResponseCode_Success );
								finish();
							}
						});
					}
					catch( TwitterException e )
					{
						BFSDebug.e("TweetActivity.doTweet()", e);

						Handler handler = ApplicationContext.getMainHandlerInstance();
						handler.post( new Runnable() {
							public void run()
							{
								setActivitySpinnerEnabled( false );
								// After a failure the activity stays open with the Cancelled
								// result, so the user can try again or leave.
								setResult( TwitterResponseCode_ErrorTweetCancelled );
								Toast.makeText( TweetActivity.this, "Unable to post new tweet.", Toast.LENGTH_SHORT ).show();
							}
						});
					}
				}
			} )).start();
		}
	}

	/**
	 * Exchanges the request token and PIN for an access token, sets it on the client and saves it
	 * through TwitterSession so a later restore makes the session valid; a TwitterException ends
	 * the activity with CouldNotAuthenticate.
	 */
	private void authenticate( String pinInfo )
	{
		try
		{
			final RequestToken token = getRequestToken();

			if( token != null )
			{
				AccessToken accessToken = m_twitterInstance.getOAuthAccessToken( token, pinInfo );

				if( accessToken != null )
				{
					m_twitterInstance.setOAuthAccessToken( accessToken );
					TwitterSession.save( this, m_twitterInstance );
				}

				showTweetUI();
			}
		}
		catch( TwitterException e )
		{
			BFSDebug.e("TweetActivity.authenticate()", e);
			Toast.makeText( this, "Unable to authenticate.", Toast.LENGTH_SHORT ).show();
			setResult( TwitterResponseCode_CouldNotAuthenticate );
			finish();
		}
	}

	private RequestToken getRequestToken()
	{
		return m_requestToken;
	}

	/**
	 * Shared by the main thread, the background task and the JavaScript bridge: the task sets
	 * m_requestToken, which showAuthUI and authenticate read.
	 */
	private twitter4j.Twitter m_twitterInstance = null;
	private String m_tweetText = null;
	private RequestToken m_requestToken = null;

	/**
	 * Result codes passed to setResult; Twitter.onActivityResult forwards them to native code.
	 */
	private static int TwitterResponseCode_Success = 0;
	private static int TwitterResponseCode_ErrorTweetCancelled = 1;
	private static int TwitterResponseCode_ErrorMessageTooLong = 2;
	private static int TwitterResponseCode_ErrorMessageCannotAddURL = 3;
	private static int TwitterResponseCode_CouldNotAuthenticate = 4;

	private class JavascriptInterface
	{
		@android.webkit.JavascriptInterface
		public void checkForPIN( String PINInfo )
		{
			// Only an all-digit string goes on: "1234567" calls authenticate, while "12a4" or an
			// empty string returns with no effect.
			if( PINInfo != null && PINInfo.length() != 0 )
			{
				int numChars = PINInfo.length();

				for( int charIndex = 0; charIndex < numChars; ++charIndex )
				{
					char c = PINInfo.charAt(charIndex);
					if( !Character.isDigit( c ) )
					{
						return;
					}
				}

				authenticate( PINInfo );
			}
		}
	}

	private class Client extends WebViewClient
	{
		@Override
		public void onLoadResource(WebView view, String resource)
		{
			// Runs for every resource the page loads, so the spinner stays visible until
			// onPageFinished hides it.
			setActivitySpinnerEnabled( true );
		}

		@Override
		public void onPageFinished(WebView webview, String url)
		{
			setActivitySpinnerEnabled( false );
			// Looks for the element with id oauth_pin and hands the inner HTML of its first code
			// element to checkForPIN; pages without that element do nothing.
			webview.loadUrl("javascript:(function() { var element = document.getElementById('oauth_pin'); if (element) { bfstweet.checkForPIN(element.getElementsByTagName('code')[0].innerHTML); } })()");
		}
	}
}
