// Stand-in for Kochava's tracker (Feature): each event, spatial event and identity link is one
// log line (tag "KochavaFeature"); maps are printed sorted by key.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Feature
{
	private static final String TAG = "KochavaFeature";
	private final String m_appId;

	public Feature( Context context, String appId )
	{
		m_appId = appId;
		Log.i( TAG, "Feature(" + appId + ")" );
	}

	public void event( String title, String value )
	{
		Log.i( TAG, "event(" + m_appId + ", " + title + ", " + value + ")" );
	}

	public void eventSpatial( String title, double x, double y, double z, String value )
	{
		Log.i( TAG, "eventSpatial(" + m_appId + ", " + title + ", " + x + ", " + y + ", " + z + ", " + value + ")" );
	}

	public void linkIdentity( Map<String, String> identities )
	{
		Log.i( TAG, "linkIdentity(" + m_appId + ", " + new TreeMap<String, String>( identities ) + ")" );
	}
}
