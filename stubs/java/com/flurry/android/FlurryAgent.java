// Stand-in for Flurry Analytics' FlurryAgent: each session call, event and error is one log line
// (tag "FlurryAgent"); event parameters are printed sorted by key.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void onStartSession( Context context, String apiKey )
	{
		Log.i( TAG, "onStartSession(" + context.getPackageName() + ", " + apiKey + ")" );
	}

	public static void onEndSession( Context context )
	{
		Log.i( TAG, "onEndSession(" + context.getPackageName() + ")" );
	}

	public static void setLogEnabled( boolean enabled )
	{
		Log.i( TAG, "setLogEnabled(" + enabled + ")" );
	}

	public static void onEvent( String eventId, Map<String, String> parameters )
	{
		Log.i( TAG, "onEvent(" + eventId + ", " + new TreeMap<String, String>( parameters ) + ")" );
	}

	public static void onError( String errorId, String message, String errorClass )
	{
		Log.i( TAG, "onError(" + errorId + ", " + message + ", " + errorClass + ")" );
	}
}
