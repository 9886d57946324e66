/*
 * Holds the SKU, item type, purchase token and user id of one purchase. It is built either from a
 * receipt plus a separately supplied user id, as for receipt pages, or from a purchase response
 * that carries both.
 */
package com.eltanix.bf_amazon_iap;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;

class Purchase
{
  public Purchase( String userId, Receipt receipt )
  {
    setDataFromReceipt( receipt );
    m_userId = userId;
  }
  
  public Purchase( PurchaseResponse response )
  {
    // IAP uses this constructor only for a SUCCESSFUL purchase status, where the response carries
    // a receipt.
    setDataFromReceipt( response.getReceipt( ) );
    m_userId = response.getUserId();
  }
  
  private void setDataFromReceipt( Receipt receipt )
  {
    // Both constructors share this copy step, so the two ways of building a Purchase produce the
    // same fields.
    m_itemType = receipt.getItemType().toString();
    m_productId = receipt.getSku();
    m_purchaseToken = receipt.getPurchaseToken();
  }
  
  private String m_productId;
  private String m_itemType;
  private String m_userId;
  private String m_purchaseToken;

  public String getItemType( )
  {
    return m_itemType;
  }

  public String getProductId( )
  {
    return m_productId;
  }
  
  public String getPurchaseToken( )
  {
    return m_purchaseToken;
  }
  
  public String getUserId( )
  {
    return m_userId;
  }
}
