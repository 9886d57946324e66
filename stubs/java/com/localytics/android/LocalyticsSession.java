// Stand-in for Localytics' LocalyticsSession: open, close, upload, events and screens are each one
// log line (tag "LocalyticsSession"); upload reports how many records were recorded since the last.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class LocalyticsSession
{
	private static final String TAG = "LocalyticsSession";
	private final String m_appKey;
	private int m_pending = 0;

	public LocalyticsSession( Context context, String appKey )
	{
		m_appKey = appKey;
		Log.i( TAG, "LocalyticsSession(" + appKey + ")" );
	}

	public static void setLoggingEnabled( boolean enabled )
	{
		Log.i( TAG, "setLoggingEnabled(" + enabled + ")" );
	}

	public void open( List<String> customDimensions )
	{
		record( "open(" + m_appKey + ", " + customDimensions + ")" );
	}

	public void close( List<String> customDimensions )
	{
		record( "close(" + m_appKey + ", " + customDimensions + ")" );
	}

	public void tagEvent( String event, Map<String, String> attributes, List<String> customDimensions, long customerValueIncrease )
	{
		record( "tagEvent(" + event + ", " + new TreeMap<String, String>( attributes ) + ", " + customDimensions + ", " + customerValueIncrease + ")" );
	}

	public void tagScreen( String screen )
	{
		record( "tagScreen(" + screen + ")" );
	}

	public void upload()
	{
		// In this stub, upload sends nothing and only resets the count, unlike Localytics, which
		// uploads the stored session data to its servers.
		Log.i( TAG, "upload(" + m_appKey + ") records=" + m_pending );
		m_pending = 0;
	}

	private void record( String line )
	{
		m_pending++;
		Log.i( TAG, line );
	}
}
