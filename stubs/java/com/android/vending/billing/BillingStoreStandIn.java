// Stand-in for the Play Store's billing service: the binder the store hands out for
// "com.android.vending.billing.InAppBillingService.BIND". Nothing binds it unless a test
// registers it with Robolectric's bind-service and package-manager shadows. It answers unpaid:
// nothing is owned and its buy screen is left unpaid (cancelled); only a test's own call
// (setPaying, own) makes it answer paid. Codes follow the service's numbering (0 OK,
// 1 user canceled, 3 billing unavailable, 5 developer error, 7 already owned, 8 not owned).
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStoreStandIn extends IInAppBillingService.Stub
{
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
	private static final int MAX_SKUS_PER_REQUEST = 20;

	private final Context m_context;
	private final List<String[]> m_owned = new ArrayList<String[]>(); // { package, type, sku, json, signature, token }
	private final Map<String, Long> m_pricesMicros = new HashMap<String, Long>();
	private boolean m_paying = false;
	private int m_pageSize = 100;
	private int m_orders = 0;
	private int m_buyIntents = 0;

	public BillingStoreStandIn( Context context )
	{
		m_context = context;
	}

	// --- a test's own calls ---

	/** Whether the user pays on the buy screen (default: no, the screen is cancelled). */
	public synchronized void setPaying( boolean paying ) { m_paying = paying; }

	/** Purchases per getPurchases page; more are behind a continuation token. */
	public synchronized void setPageSize( int pageSize ) { m_pageSize = pageSize; }

	/** The price the SKU details give for this product. */
	public synchronized void setPrice( String sku, long micros ) { m_pricesMicros.put( sku, micros ); }

	/** Records a paid purchase of sku; returns its purchase JSON. */
	public synchronized String own( String packageName, String sku, String type, String payload )
	{
		String token = "token." + sku + "." + ( ++m_orders );
		JSONObject o = new JSONObject();
		try
		{
			o.put( "orderId", "standin." + m_orders );
			o.put( "packageName", packageName );
			o.put( "productId", sku );
			o.put( "purchaseTime", System.currentTimeMillis() );
			o.put( "purchaseState", 0 );
			o.put( "developerPayload", payload );
			o.put( "purchaseToken", token );
		}
		catch( JSONException e )
		{
			throw new IllegalStateException( e );
		}
		String json = o.toString();
		m_owned.add( new String[] { packageName, type, sku, json, sign( json ), token } );
		return json;
	}

	/** What the store's buy screen hands back for a buy intent from getBuyIntent. */
	public synchronized Instrumentation.ActivityResult answerBuyScreen( Intent buyIntent )
	{
		Intent data = new Intent();
		if( !m_paying )
		{
			data.putExtra( "RESPONSE_CODE", 1 );
			return new Instrumentation.ActivityResult( Activity.RESULT_CANCELED, data );
		}
		String json = own( buyIntent.getStringExtra( "packageName" ), buyIntent.getStringExtra( "sku" ),
				buyIntent.getStringExtra( "type" ), buyIntent.getStringExtra( "developerPayload" ) );
		data.putExtra( "RESPONSE_CODE", 0 );
		data.putExtra( "INAPP_PURCHASE_DATA", json );
		data.putExtra( "INAPP_DATA_SIGNATURE", sign( json ) );
		return new Instrumentation.ActivityResult( Activity.RESULT_OK, data );
	}

	// --- the service contract ---

	@Override
	public int isBillingSupported( int apiVersion, String packageName, String type )
	{
		return ( apiVersion >= 3 && isKnownType( type ) ) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle )
	{
		Bundle out = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList( "ITEM_ID_LIST" );
		if( !isKnownType( type ) || skus == null || skus.size() > MAX_SKUS_PER_REQUEST )
		{
			out.putInt( "RESPONSE_CODE", 5 );
			return out;
		}
		ArrayList<String> details = new ArrayList<String>();
		// Every requested SKU gets details here, even one never set up. The Play Store leaves
		// unknown SKUs out of DETAILS_LIST.
		for( String sku : skus )
		{
			JSONObject o = new JSONObject();
			try
			{
				o.put( "productId", sku );
				o.put( "type", type );
				// The title is the SKU itself. The store gives the product's listed title.
				o.put( "title", sku );
				o.put( "description", "Stand-in " + type + " product " + sku );
				Long micros = m_pricesMicros.get( sku );
				// A SKU with no setPrice call gets no price fields, while the store always sends a
				// price.
				if( micros != null )
				{
					o.put( "price_amount_micros", micros );
					// The currency is always USD here. The store gives the user's own currency.
					o.put( "price_currency_code", "USD" );
					o.put( "price", String.format( java.util.Locale.US, "$%.2f", micros / 1e6 ) );
				}
			}
			catch( JSONException e )
			{
				throw new IllegalStateException( e );
			}
			details.add( o.toString() );
		}
		out.putInt( "RESPONSE_CODE", 0 );
		out.putStringArrayList( "DETAILS_LIST", details );
		return out;
	}

	@Override
	public synchronized Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		Bundle out = new Bundle();
		if( !isKnownType( type ) )
		{
			out.putInt( "RESPONSE_CODE", 5 );
			return out;
		}
		if( find( packageName, sku, null ) != null )
		{
			out.putInt( "RESPONSE_CODE", 7 );
			return out;
		}
		Intent buy = new Intent( ACTION_BUY ).setPackage( "com.android.vending" )
				.putExtra( "packageName", packageName ).putExtra( "sku", sku )
				.putExtra( "type", type ).putExtra( "developerPayload", developerPayload );
		out.putInt( "RESPONSE_CODE", 0 );
		out.putParcelable( "BUY_INTENT", PendingIntent.getActivity( m_context, ++m_buyIntents, buy, PendingIntent.FLAG_IMMUTABLE ) );
		return out;
	}

	@Override
	public synchronized Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		Bundle out = new Bundle();
		int start;
		try
		{
			start = ( continuationToken == null ) ? 0 : Integer.parseInt( continuationToken );
		}
		catch( NumberFormatException e )
		{
			start = -1;
		}
		if( !isKnownType( type ) || start < 0 )
		{
			out.putInt( "RESPONSE_CODE", 5 );
			return out;
		}
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		int index = 0;
		for( String[] p : m_owned )
		{
			if( p[ 0 ].equals( packageName ) && p[ 1 ].equals( type ) )
			{
				if( index >= start && skus.size() < m_pageSize )
				{
					skus.add( p[ 2 ] );
					data.add( p[ 3 ] );
					signatures.add( p[ 4 ] );
				}
				else if( index >= start )
				{
					out.putString( "INAPP_CONTINUATION_TOKEN", String.valueOf( index ) );
					break;
				}
				index++;
			}
		}
		out.putInt( "RESPONSE_CODE", 0 );
		out.putStringArrayList( "INAPP_PURCHASE_ITEM_LIST", skus );
		out.putStringArrayList( "INAPP_PURCHASE_DATA_LIST", data );
		out.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", signatures );
		return out;
	}

	@Override
	public synchronized int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		String[] p = find( packageName, null, purchaseToken );
		if( p == null || !p[ 1 ].equals( "inapp" ) )
		{
			return 8;
		}
		m_owned.remove( p );
		return 0;
	}

	private String[] find( String packageName, String sku, String token )
	{
		for( String[] p : m_owned )
		{
			if( p[ 0 ].equals( packageName ) && ( sku == null || p[ 2 ].equals( sku ) ) && ( token == null || p[ 5 ].equals( token ) ) )
			{
				return p;
			}
		}
		return null;
	}

	private static boolean isKnownType( String type )
	{
		return "inapp".equals( type ) || "subs".equals( type );
	}

	// The store's signature over the purchase data (here a digest, not the store's RSA key).
	private static String sign( String json )
	{
		try
		{
			byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( json.getBytes( "UTF-8" ) );
			return Base64.encodeToString( digest, Base64.NO_WRAP );
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}
}
