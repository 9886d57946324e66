// Stand-in for the Swrve SDK's ISwrve interface: the calls the wrapper makes on an SDK instance.
package com.swrve.sdk;

import android.app.Activity;

import com.swrve.sdk.config.SwrveConfig;

import java.util.Map;

public interface ISwrve
{
	ISwrve init( Activity activity, int appId, String apiKey, SwrveConfig config );
	void sessionStart();
	void event( String name );
	void event( String name, Map<String, String> payload );
	void purchase( String item, String currency, int cost, int quantity );
	void currencyGiven( String currency, double amount );
	void iap( int quantity, String productId, double productPrice, String currency, SwrveIAPRewards rewards );
	void userUpdate( Map<String, String> attributes );
	void sendQueuedEvents();
	void shutdown();
	SwrveResourceManager getResourceManager();
	void setResourcesListener( ISwrveResourcesListener listener );
	void refreshCampaignsAndResources();
	void onPause();
	void onResume();
	void onDestroy();
}
