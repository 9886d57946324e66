// Stand-in for Amazon IAP v1's Receipt: one purchase of a SKU.
package com.amazon.inapp.purchasing;

public final class Receipt
{
	private final String m_sku;
	private final Item.ItemType m_itemType;
	private final String m_purchaseToken;

	public Receipt( String sku, Item.ItemType itemType, String purchaseToken )
	{
		m_sku = sku;
		m_itemType = itemType;
		m_purchaseToken = purchaseToken;
	}

	public String getSku() { return m_sku; }
	public Item.ItemType getItemType() { return m_itemType; }
	public String getPurchaseToken() { return m_purchaseToken; }
}
