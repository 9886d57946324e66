// Stand-in for Google Play services ads' AdMobExtras: the extra key/value parameters of a request.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import java.util.TreeMap;

public final class AdMobExtras
{
	private final Bundle m_extras;

	public AdMobExtras( Bundle extras )
	{
		m_extras = new Bundle( extras );
	}

	@Override
	public String toString()
	{
		TreeMap<String, Object> sorted = new TreeMap<String, Object>();
		for( String key : m_extras.keySet() )
		{
			sorted.put( key, m_extras.get( key ) );
		}
		return sorted.toString();
	}
}
