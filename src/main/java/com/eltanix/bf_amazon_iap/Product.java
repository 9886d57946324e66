/*
 * Copies the SKU, item type, price, title and description of an Amazon Item into plain strings
 * when it is built, so native code reads fixed values through the getters. IAP builds one for each
 * item in a successful item-data response.
 */
package com.eltanix.bf_amazon_iap;

import com.amazon.inapp.purchasing.Item;

class Product
{
  private String m_productId;
  private String m_itemType;
  private String m_price;
  private String m_title;
  private String m_description;
  
  public Product( Item item )
  {
    // The item type is stored as the enum's string form; a null type would throw
    // NullPointerException here.
    m_itemType = item.getItemType().toString();
    m_productId = item.getSku();
    m_price = item.getPrice();
    m_description = item.getDescription();
    m_title = item.getTitle();
  }
  
  public String getProductId( )
  {
    return m_productId;
  }

  public String getItemType( )
  {
    return m_itemType;
  }
  
  public String getPrice( )
  {
    return m_price;
  }
  
  public String getTitle( )
  {
    return m_title;
  }

  public String getDescription( )
  {
    return m_description;
  }
}
