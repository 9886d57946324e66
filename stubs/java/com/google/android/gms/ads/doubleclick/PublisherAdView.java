// Stand-in for Google Play services ads' PublisherAdView (banner): a plain, empty View that logs
// its sizes, unit, each request it loads and its pause/resume/destroy (tag "PublisherAdView").
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdSize;

import java.util.Arrays;

public class PublisherAdView extends View
{
	private static final String TAG = "PublisherAdView";

	private AdSize[] m_adSizes = new AdSize[0];
	private String m_adUnitId;

	public PublisherAdView( Context context )
	{
		super( context );
	}

	public void setAdSizes( AdSize... adSizes )
	{
		m_adSizes = adSizes.clone();
		Log.i( TAG, "setAdSizes(" + Arrays.toString( m_adSizes ) + ")" );
	}

	public void setAdUnitId( String adUnitId )
	{
		// A second call just overwrites the unit here, unlike the real view, which throws
		// IllegalStateException.
		m_adUnitId = adUnitId;
		Log.i( TAG, "setAdUnitId(" + adUnitId + ")" );
	}

	public void loadAd( PublisherAdRequest request )
	{
		Log.i( TAG, "loadAd(" + m_adUnitId + ", " + Arrays.toString( m_adSizes ) + ", " + request + ")" );
	}

	public void pause()
	{
		Log.i( TAG, "pause(" + m_adUnitId + ")" );
	}

	public void resume()
	{
		Log.i( TAG, "resume(" + m_adUnitId + ")" );
	}

	public void destroy()
	{
		Log.i( TAG, "destroy(" + m_adUnitId + ")" );
	}
}
