// Stand-in for the Swrve SDK's factory and SDK instance (analytics, resources). Events, purchases,
// currency, IAPs and user updates are queued and each logged; sendQueuedEvents logs and empties
// the queue. No server is reached, so there are no remote resources; refreshCampaignsAndResources
// tells the resources listener on the main thread. Log tag "Swrve".
package com.swrve.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.swrve.sdk.config.SwrveConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SwrveFactory
{
	public static ISwrve createInstance()
	{
		return new Instance();
	}

	private static final class Instance implements ISwrve
	{
		private static final String TAG = "Swrve";
		private final List<String> m_queue = new ArrayList<String>();
		private final SwrveResourceManager m_resourceManager = new SwrveResourceManager();
		private ISwrveResourcesListener m_resourcesListener;

		public ISwrve init( Activity activity, int appId, String apiKey, SwrveConfig config )
		{
			// The activity is ignored and nothing is set up in this stub, unlike the Swrve SDK,
			// whose init uses the activity and config to start the SDK.
			Log.i( TAG, "init(" + appId + ", " + apiKey + ", " + config + ")" );
			return this;
		}

		public void sessionStart()
		{
			queue( "session_start" );
		}

		public void event( String name )
		{
			queue( "event(" + name + ")" );
		}

		public void event( String name, Map<String, String> payload )
		{
			queue( "event(" + name + ", " + new TreeMap<String, String>( payload ) + ")" );
		}

		public void purchase( String item, String currency, int cost, int quantity )
		{
			queue( "purchase(" + item + ", " + currency + ", " + cost + ", " + quantity + ")" );
		}

		public void currencyGiven( String currency, double amount )
		{
			queue( "currencyGiven(" + currency + ", " + amount + ")" );
		}

		public void iap( int quantity, String productId, double productPrice, String currency, SwrveIAPRewards rewards )
		{
			queue( "iap(" + quantity + ", " + productId + ", " + productPrice + ", " + currency + ", " + rewards + ")" );
		}

		public void userUpdate( Map<String, String> attributes )
		{
			queue( "userUpdate(" + new TreeMap<String, String>( attributes ) + ")" );
		}

		public void sendQueuedEvents()
		{
			Log.i( TAG, "sendQueuedEvents(" + m_queue.size() + " events)" );
			m_queue.clear();
		}

		public void shutdown()
		{
			Log.i( TAG, "shutdown(" + m_queue.size() + " events unsent)" );
		}

		public SwrveResourceManager getResourceManager()
		{
			return m_resourceManager;
		}

		public void setResourcesListener( ISwrveResourcesListener listener )
		{
			m_resourcesListener = listener;
		}

		public void refreshCampaignsAndResources()
		{
			Log.i( TAG, "refreshCampaignsAndResources()" );
			final ISwrveResourcesListener listener = m_resourcesListener;
			if( listener != null )
			{
				new Handler( Looper.getMainLooper() ).post( new Runnable()
				{
					public void run()
					{
						listener.onResourcesUpdated();
					}
				} );
			}
		}

		public void onPause()
		{
			Log.i( TAG, "onPause()" );
		}

		public void onResume()
		{
			Log.i( TAG, "onResume()" );
		}

		public void onDestroy()
		{
			Log.i( TAG, "onDestroy()" );
		}

		private void queue( String event )
		{
			m_queue.add( event );
			Log.i( TAG, "queued " + event );
		}
	}
}
