/*
 * Holds one purchase as the raw JSON and signature from the billing service, plus its item type
 * and extracted token; IAP builds it and consumePurchase reads the type and token.
 */
package com.eltanix.bf_google_iap;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String m_itemType;  // ITEM_TYPE_INAPP or ITEM_TYPE_SUBS
	String m_originalJson;
	String m_signature;
	String m_token;

	/**
	 * Sent with failed responses; all fields stay null.
	 */
	public Purchase() {}

	public Purchase( String itemType, String jsonPurchaseInfo, String signature ) throws JSONException
	{
		m_itemType = itemType;
		m_originalJson = jsonPurchaseInfo;

		JSONObject o = new JSONObject( m_originalJson );
		// Prefers a token field, falls back to purchaseToken, and yields an empty string when both
		// are absent.
		m_token = o.optString("token", o.optString( "purchaseToken" ) );
		m_signature = signature;
	}


	public String getToken()
	{
		return m_token;
	}


	public String getOriginalJson()
	{
		return m_originalJson;
	}


	public String getSignature()
	{
		return m_signature;
	}

	@Override
	public String toString()
	{
		return "PurchaseInfo(type:" + m_itemType + "):" + m_originalJson;
	}
}
