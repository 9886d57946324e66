/*
 * Holds one product's store details, filled by parsing a JSON details string in SetProductDetails
 * and read through getters. IAP.getProductDetails creates one per returned entry and keeps it only
 * when parsing succeeds.
 */
package com.eltanix.bf_google_iap;

import com.eltanix.bf_core.debug.BFSDebug;

import org.json.JSONException;
import org.json.JSONObject;

class Product
{
	private String m_productId;
	private String m_itemType;
	private String m_title;
	private String m_description;
	private String m_currency_code;
	private String m_localized_price;
	private float  m_price;

	/**
	 * Returns false only when the string is not a JSON object. Missing fields become empty strings
	 * through optString, and the JSON type field overwrites itemType, leaving it empty if absent.
	 */
	public boolean SetProductDetails( String itemType, String jsonSkuDetails )
	{
		boolean result = false;
		try
		{
			m_itemType = itemType;

			JSONObject jsonObject = new JSONObject( jsonSkuDetails );
			m_productId = jsonObject.optString( "productId" );
			m_itemType = jsonObject.optString( "type" );
			m_localized_price = jsonObject.optString( "price" );
			m_title = jsonObject.optString( "title" );
			m_description = jsonObject.optString( "description" );
			m_currency_code = jsonObject.optString( "price_currency_code" );

			String price_string = jsonObject.optString( "price_amount_micros" );

			if ( !price_string.isEmpty() )
			{
				try
				{
					// Micros are divided by one million, so "1990000" gives 1.99; an empty field
					// leaves the price at its prior value, 0 on a new Product.
					m_price = (float)( Long.parseLong( price_string ) / 1e6 );
				}
				catch( NumberFormatException e )
				{
					m_price = 0.0f;
				}
			}

			result = true;
		}
		catch( JSONException e )
		{
			BFSDebug.e( "Could not parse product information json." );
		}

		return result;
	}

	//--------------------
	// Class Id Methods

	public String getProductId()
	{
		return m_productId;
	}

	public String getItemType()
	{
		return m_itemType;
	}

	public String getLocalizedPrice()
	{
		return m_localized_price;
	}

	public String getTitle()
	{
		return m_title;
	}

	public String getDescription()
	{
		return m_description;
	}

	public String getCurrencyCode()
	{
		return m_currency_code;
	}

	public float getPrice()
	{
		return m_price;
	}
}
