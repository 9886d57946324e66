// Stand-in for Amazon IAP v1's ItemDataResponse: the answer to initiateItemDataRequest.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public final class ItemDataResponse
{
	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final String m_requestId;
	private final Set<String> m_unavailableSkus;
	private final ItemDataRequestStatus m_status;
	private final Map<String, Item> m_itemData;

	public ItemDataResponse( String requestId, Set<String> unavailableSkus, ItemDataRequestStatus status, Map<String, Item> itemData )
	{
		m_requestId = requestId;
		m_unavailableSkus = unavailableSkus;
		m_status = status;
		m_itemData = itemData;
	}

	public String getRequestId() { return m_requestId; }
	public ItemDataRequestStatus getItemDataRequestStatus() { return m_status; }
	public Set<String> getUnavailableSkus() { return m_unavailableSkus; }
	public Map<String, Item> getItemData() { return m_itemData; }
}
