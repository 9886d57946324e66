package com.eltanix.bf_google_ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// These are utility methods for working the Google Ads API
class Extras
{
	// Create Ad mob extras
	//  --------------------
	// Convert raw 'targetParams' input array into a Google "AdMobExtras" instance and return that for use
	// when constructing AdMob ad requests
	public static AdMobExtras createExtras( List<TargetingParamsEntry> targetingParams )
	{
		Bundle bundle = new Bundle();
		
		// Iterate through set of parameter k-v pairs and add those individually to bundle.
		Iterator<TargetingParamsEntry> itr = targetingParams.iterator();
		while( itr.hasNext() )
		{
			// Get element
			TargetingParamsEntry element = itr.next();
			// Keys are put in list order, so a later duplicate key overwrites an earlier one in
			// the bundle.
			bundle.putString( element.m_key, element.m_value );
		}

		return new AdMobExtras( bundle );
	}

	// Create targeting params entries array from 'keys' and 'values'
	// --------------------------------------------------------------
	public static List<TargetingParamsEntry> createTargetingParamsEntries( String[] keys, String[] values )
	{
		final List<TargetingParamsEntry> result;
		
		// Check for "no" targeting params
		if ( keys.length == 0 )
		{
			// null signals that there are no targeting params. createAdRequest checks for null and
			// skips the extras, so an empty list must not be returned here.
			result = null;
		}
		else
		{	
			// Create list
			result = new ArrayList<TargetingParamsEntry>();
			// 'values' must be at least as long as 'keys', or this throws
			// ArrayIndexOutOfBoundsException. Extra values are ignored.
			for ( int scan = 0; scan < keys.length; scan++ )
			{
				TargetingParamsEntry entry = new TargetingParamsEntry();
				entry.m_key = keys[scan];
				entry.m_value = values[scan];
				result.add( entry );
			}
		}
		
		return result;
	}

	// Parameter tuple - simple struct to hold K-v pair
	// -----------------------------------------------
	public static class TargetingParamsEntry
	{
		// Key
		public String m_key;
		
		// Value
		public String m_value;
	}
}
