// Stand-in for the Swrve SDK's IAP rewards: the reward items and currencies with their amounts;
// toString lists them.
package com.swrve.sdk;

import java.util.Map;
import java.util.TreeMap;

public class SwrveIAPRewards
{
	private final Map<String, Long> m_items = new TreeMap<String, Long>();
	private final Map<String, Long> m_currencies = new TreeMap<String, Long>();

	public void addItem( String name, long amount )
	{
		m_items.put( name, amount );
	}

	public void addCurrency( String name, long amount )
	{
		m_currencies.put( name, amount );
	}

	@Override
	public String toString()
	{
		return "{items=" + m_items + ", currencies=" + m_currencies + "}";
	}
}
