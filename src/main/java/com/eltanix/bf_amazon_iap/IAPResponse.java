/*
 * Wraps an integer status code, with an optional message, in the shared Response type that IAP
 * passes to native code. The constants are the codes IAP sends.
 */
package com.eltanix.bf_amazon_iap;

import com.eltanix.bf_core.jni.Response;

class IAPResponse extends Response
{
  public static final int IAP_RESPONSE_CODE_OK = 0;
  public static final int IAP_RESPONSE_CODE_REQUEST_ALREADY_IN_FLIGHT = 1;
  public static final int IAP_RESPONSE_CODE_ITEM_DATA_RESPONSE_FAILURE = 2;
  public static final int IAP_RESPONSE_CODE_PURCHASE_ALREADY_ENTITLED = 3;
  public static final int IAP_RESPONSE_CODE_PURCHASE_FAILED = 4;
  public static final int IAP_RESPONSE_CODE_PURCHASE_INVALID_SKU = 5;
  public static final int IAP_RESPONSE_CODE_PURCHASE_UPDATE_FAILED = 6;
  public static final int IAP_RESPONSE_CODE_OUTSTANDING_PURCHASES_SYNC_IN_PROGRESS = 6;
  public IAPResponse ( int response )
  {
    super( response );
  }
  
  public IAPResponse ( int response, String message )
  {
    super( response, message );
  }

  @Override
  protected String getResponseDescription( )
  {
    // Returns an empty description for every code, so only the number and any message carry
    // meaning.
    return "";
  }
}
