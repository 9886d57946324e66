/*
 * Connects native callers to the Swrve SDK. startSessionForUser builds a config, creates and
 * starts an ISwrve instance, and registers this object so activity lifecycle events reach the SDK
 * until endCurrentSession shuts it down. Resources must be registered with default attributes
 * through addResource; lookups answer only for registered names, preferring the remote value and
 * falling back to the default. Event, purchase, IAP and user-property methods turn parallel arrays
 * into maps and pass them to the SDK, and refreshResources reports a refresh outcome to a native
 * handle.
 */
package com.eltanix.bf_swrve;

import android.app.Activity;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.swrve.sdk.ISwrve;
import com.swrve.sdk.ISwrveResourcesListener;
import com.swrve.sdk.SwrveFactory;
import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.SwrveResource;
import com.swrve.sdk.SwrveResourceManager;
import com.swrve.sdk.config.SwrveConfig;

import java.util.HashMap;

import org.json.JSONObject;

public class Swrve extends LifecycleListener
{
	public void startSessionForUser( int appID, String apiKey, String userID, boolean pushNotificationsEnabled, String senderID )
	{
		// Registration lets onActivityPause, onActivityResume and onActivityDestroy forward to the
		// SDK; endCurrentSession removes it again after clearing m_swrve.
		ApplicationContext.getLifecycleProvider().addLifecycleListener( this );

		Activity activity = ApplicationContext.getMainActivityInstance();
		SwrveConfig config = getSwrveConfig( userID, pushNotificationsEnabled, senderID );
		// m_swrve is the only SDK handle, and every method except addResource and lookups of
		// unregistered names dereferences it, so those methods need a started session.
		m_swrve = SwrveFactory.createInstance().init(activity, appID, apiKey, config);
		m_swrve.sessionStart();
	}

	public void startSessionForUser( int appID, String apiKey, boolean pushNotificationsEnabled, String senderID )
	{
		startSessionForUser( appID, apiKey, null, pushNotificationsEnabled, senderID );
	}

	public void endCurrentSession()
	{
		// Queued events are sent first, while the instance still exists, and only then is it shut
		// down.
		m_swrve.sendQueuedEvents();
		m_swrve.shutdown();
		m_swrve = null;
		ApplicationContext.getLifecycleProvider().removeLifecycleListener( this );
	}

	public void addResource( String resourceName, HashMap<String, String> defaultAttributes )
	{
		// Registering a name again replaces its earlier defaults; the map is stored as given, so
		// later changes to it show up in lookups.
		m_defaultResources.put( resourceName, defaultAttributes );
	}

	public void addResource( String resourceName, String[] attributeKeys, String[] attributeValues )
	{
		HashMap<String, String> attributes = makeHashMap( attributeKeys, attributeValues );
		addResource( resourceName, attributes );
	}

	/**
	 * Only attributes named in the registered defaults are returned: defaults {speed: "5", size:
	 * "2"} with a remote speed of "7" give {speed: "7", size: "2"}, and a remote attribute missing
	 * from the defaults is left out; unregistered names give null.
	 */
	public HashMap<String, String> getResource( String resourceName )
	{
		HashMap<String, String> defaultAttributes = m_defaultResources.get( resourceName );
		HashMap<String, String> attributes = null;

		if( defaultAttributes == null )
		{
			attributes = null;
		}
		else
		{
			SwrveResourceManager resourceManager = m_swrve.getResourceManager();
			SwrveResource swrveResource = resourceManager.getResource( resourceName );
			if( swrveResource != null )
			{
				attributes = new HashMap<String, String>();

				for (String attributeName : defaultAttributes.keySet()) {
					String value = swrveResource.getAttributeAsString( attributeName, defaultAttributes.get(attributeName) );
					// Null results are left out of the map rather than stored.
					if( value != null )
					{
						attributes.put( attributeName, value );
					}
				}
			}
			else
			{
				// With no remote resource the registered map itself is returned, so a caller that
				// modifies it changes the stored defaults.
				attributes = defaultAttributes;
			}
		}

		return attributes;
	}

	/**
	 * An unregistered name gives an empty JSON object.
	 */
	public String getResourceAsJSON( String resourceName )
	{
		HashMap<String, String> resource = getResource( resourceName );
		JSONObject jsonObject = ( resource != null ) ? new JSONObject( resource ) : new JSONObject();
		return jsonObject.toString();
	}

	/**
	 * Gives null for an unregistered resource; otherwise the SDK looks the attribute up with the
	 * registered default as fallback, or with null if the defaults lack that attribute.
	 */
	public String getResourceAttribute( String resourceName, String attributeName )
	{
		String value = null;

		HashMap<String, String> defaultAttributes = m_defaultResources.get( resourceName );
		if( defaultAttributes == null )
		{
			value = null;
		}
		else
		{
			SwrveResourceManager resourceManager = m_swrve.getResourceManager();
			value = resourceManager.getAttributeAsString( resourceName, attributeName, defaultAttributes.get(attributeName) );
		}

		return value;
	}

	public int getResourceAttributeAsInt( String resourceName, String attributeName )
	{
		String value = getResourceAttribute( resourceName, attributeName );
		// A missing value gives 0, but a non-numeric one such as "abc" makes parseInt throw
		// NumberFormatException; the float variant behaves the same with 0.0f.
		return (value != null ? Integer.parseInt( value ) : 0);
	}

	public float getResourceAttributeAsFloat( String resourceName, String attributeName )
	{
		String value = getResourceAttribute( resourceName, attributeName );
		return (value != null ? Float.parseFloat( value ) : 0.0f);
	}

	public boolean getResourceAttributeAsBoolean( String resourceName, String attributeName )
	{
		boolean boolValue;

		String value = getResourceAttribute( resourceName, attributeName );
		// Only "true" or "yes" in any letter case count as true; "1", "on" or a missing value give
		// false.
		if( value != null && (value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "yes" )) )
		{
			boolValue = true;
		}
		else
		{
			boolValue = false;
		}

		return boolValue;
	}

	public void sendEvent( String eventID )
	{
		m_swrve.event( eventID );
	}

	public void sendEvent( String eventID, HashMap<String, String> payload )
	{
		m_swrve.event( eventID, payload );
	}

	public void sendEvent( String eventID, String[] payloadKeys, String[] payloadValues )
	{
		HashMap<String, String> payload = makeHashMap( payloadKeys, payloadValues );
		sendEvent( eventID, payload );
	}

	public void sendPurchasedItemEvent( String itemID, String currencyID, float cost, int quantity )
	{
		m_swrve.purchase(itemID, currencyID, (int)cost, quantity);
	}

	public void sendCurrencyGivenEvent( String currencyID, float givenAmount )
	{
		m_swrve.currencyGiven( currencyID, givenAmount );
	}

	public void sendUnvalidatedIAPEvent( String[] itemKeys, long[] itemValues, String[] currencyKeys, long[] currencyValues, double localCost, String localCurrency, String productID, int quantity )
	{
		// Keys and values pair up by index, so each values array must be at least as long as its
		// keys array.
		HashMap<String, Long> items = makeHashMap( itemKeys, itemValues );
		HashMap<String, Long> currency = makeHashMap( currencyKeys, currencyValues );
		sendUnvalidatedIAPEvent( items, currency, localCost, localCurrency, productID, quantity );
	}

	public void sendUnvalidatedIAPEvent( HashMap<String, Long> items, HashMap<String, Long> currency, double localCost, String localCurrency, String productID, int quantity )
	{
		SwrveIAPRewards rewards = new SwrveIAPRewards();

		for (String key : items.keySet()) {
			Long value = items.get(key);
			rewards.addItem( key, value );
		}

		for (String key : currency.keySet()) {
			Long value = currency.get(key);
			rewards.addCurrency( key, value );
		}

		m_swrve.iap( quantity, productID, localCost, localCurrency, rewards );
	}

	public void submitUserProperty( String propertyName, String value )
	{
		HashMap<String, String> property = new HashMap<String, String>();
		property.put( propertyName, value );
		m_swrve.userUpdate( property );
	}

	public void submitUserProperties( HashMap<String, String> properties )
	{
		m_swrve.userUpdate( properties );
	}

	public void submitUserProperties( String[] propertyKeys, String[] propertyValues )
	{
		HashMap<String, String> properties = makeHashMap( propertyKeys, propertyValues );
		submitUserProperties( properties );
	}

	/**
	 * The listener and the 10 second timer report to the same native handle; SUCCESS cancels the
	 * timer, but resources that come after the TIMEOUT are still reported.
	 */
	public void refreshResources( final long handle )
	{
		// The listener holds this same Runnable instance because removeCallbacks removes only the
		// callback object that was posted.
		final Runnable timeout = new Runnable() {
			public void run()
			{
				nativeResponseCodeCallback(handle, TIMEOUT);
			}
		};

		m_swrve.setResourcesListener(new ISwrveResourcesListener() {
			public void onResourcesUpdated()
			{
				ApplicationContext.getMainHandlerInstance().removeCallbacks(timeout);
				nativeResponseCodeCallback(handle, SUCCESS);
			}
		});

		// The timer is posted before the refresh starts, so it is already pending if the listener
		// fires at once and can still be cancelled.
		ApplicationContext.getMainHandlerInstance().postDelayed(timeout, TIMEOUT_MILLISECONDS);

		m_swrve.refreshCampaignsAndResources();
	}

	public void onActivityPause()
	{
		m_swrve.onPause();
	}

	public void onActivityResume()
	{
		m_swrve.onResume();
	}

	public void onActivityDestroy()
	{
		m_swrve.onDestroy();
	}

	private SwrveConfig getSwrveConfig( String userID, boolean pushNotificationsEnabled, String senderID )
	{
		SwrveConfig config = new SwrveConfig();
		config.setUserId( userID );

		if( pushNotificationsEnabled )
		{
			config.setSenderId( senderID );
		}

		// With automatic download off, campaigns and resources arrive only through
		// refreshCampaignsAndResources in refreshResources.
		config.setAutoDownloadCampaignsAndResources(false);

		return config;
	}

	/**
	 * Pairs keys[i] with values[i]: a shorter values array throws ArrayIndexOutOfBoundsException,
	 * extra values are ignored, and a repeated key keeps its last value, so {"a","b","a"} with
	 * {"1","2","3"} gives {a: "3", b: "2"}.
	 */
	private HashMap<String, String> makeHashMap( String[] keys, String[] values )
	{
		HashMap<String, String> dictionary = new HashMap<String, String>();

		for( int idx = 0; idx < keys.length; ++idx )
		{
			String key = keys[idx];
			String value = values[idx];
			dictionary.put( key, value );
		}

		return dictionary;
	}

	private HashMap<String, Long> makeHashMap( String[] keys, long[] values )
	{
		HashMap<String, Long> dictionary = new HashMap<String, Long>();

		for( int idx = 0; idx < keys.length; ++idx )
		{
			String key = keys[idx];
			Long value = values[idx];
			dictionary.put( key, value );
		}

		return dictionary;
	}

	private static native void nativeResponseCodeCallback(long handle, int responseCode);

	/**
	 * Registered default attributes keyed by resource name; they decide which names and attributes
	 * the lookups answer for.
	 */
	private HashMap<String, HashMap<String, String> > m_defaultResources = new HashMap< String, HashMap<String, String> >();
	private ISwrve m_swrve;

	private static int SUCCESS = 0;
	private static int TIMEOUT = 2;
	private static long TIMEOUT_MILLISECONDS = 10000;
}
