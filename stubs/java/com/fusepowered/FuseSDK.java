// Stand-in for the Fuse SDK (rewarded video ads): an ad is available for any zone while a session
// is open; preload answers adAvailabilityResponse(true, 0); showAdForZoneID shows nothing and
// answers adWillClose (no reward). Answers are posted on the main thread; each call is logged
// (tag "FuseSDK").
package com.fusepowered;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public final class FuseSDK
{
	private static final String TAG = "FuseSDK";
	private static final Handler s_main = new Handler( Looper.getMainLooper() );
	private static FuseSDKListener s_listener = null;

	public static void startSession( String appKey, Activity activity, final FuseSDKListener listener, Map<String, String> options )
	{
		Log.i( TAG, "startSession(" + appKey + ", " + options + ")" );
		s_listener = listener;
		s_main.post( new Runnable()
		{
			public void run()
			{
				listener.sessionStartReceived();
			}
		} );
	}

	public static void pauseSession()
	{
		Log.i( TAG, "pauseSession()" );
	}

	public static void resumeSession( Activity activity )
	{
		Log.i( TAG, "resumeSession()" );
	}

	public static void endSession()
	{
		Log.i( TAG, "endSession()" );
		s_listener = null;
	}

	public static boolean isAdAvailableForZoneID( String zoneID )
	{
		boolean available = ( s_listener != null );
		Log.i( TAG, "isAdAvailableForZoneID(" + zoneID + ") = " + available );
		return available;
	}

	public static void preloadAdForZoneID( String zoneID )
	{
		Log.i( TAG, "preloadAdForZoneID(" + zoneID + ")" );
		final FuseSDKListener listener = s_listener;
		if( listener != null )
		{
			s_main.post( new Runnable()
			{
				public void run()
				{
					listener.adAvailabilityResponse( true, 0 );
				}
			} );
		}
	}

	public static void showAdForZoneID( String zoneID, Map<String, String> options )
	{
		Log.i( TAG, "showAdForZoneID(" + zoneID + ", " + options + ")" );
		final FuseSDKListener listener = s_listener;
		if( listener != null )
		{
			s_main.post( new Runnable()
			{
				public void run()
				{
					listener.adWillClose();
				}
			} );
		}
	}
}
