// Stand-in for Google Play services ads' PublisherInterstitialAd: loads and shows at once with
// nothing to see. loadAd posts onAdLoaded; show of a loaded ad posts onAdOpened, then onAdClosed
// as a later message; all on the main thread. Each call is logged (tag "PublisherInterstitialAd").
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd
{
	private static final String TAG = "PublisherInterstitialAd";

	private final Handler m_main = new Handler( Looper.getMainLooper() );
	private AdListener m_listener;
	private String m_adUnitId;
	private boolean m_loaded = false;

	public PublisherInterstitialAd( Context context )
	{
	}

	public void setAdListener( AdListener listener )
	{
		m_listener = listener;
	}

	public void setAdUnitId( String adUnitId )
	{
		m_adUnitId = adUnitId;
	}

	/**
	 * This loads even with no ad unit set, unlike the real ad, which throws IllegalStateException
	 * then.
	 */
	public void loadAd( PublisherAdRequest request )
	{
		Log.i( TAG, "loadAd(" + m_adUnitId + ", " + request + ")" );
		m_main.post( new Runnable()
		{
			public void run()
			{
				m_loaded = true;
				if( m_listener != null )
				{
					m_listener.onAdLoaded();
				}
			}
		} );
	}

	public void show()
	{
		Log.i( TAG, "show(" + m_adUnitId + ") loaded=" + m_loaded );
		if( !m_loaded )
		{
			return;
		}
		m_loaded = false;
		m_main.post( new Runnable()
		{
			public void run()
			{
				if( m_listener != null )
				{
					m_listener.onAdOpened();
				}
			}
		} );
		m_main.post( new Runnable()
		{
			public void run()
			{
				if( m_listener != null )
				{
					m_listener.onAdClosed();
				}
			}
		} );
	}
}
