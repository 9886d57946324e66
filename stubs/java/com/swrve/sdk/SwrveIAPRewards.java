// Stand-in for the Swrve SDK's IAP rewards: the reward items and their amounts; toString lists them.
package com.swrve.sdk;

import java.util.Map;
import java.util.TreeMap;

public class SwrveIAPRewards
{
	private final Map<String, Long> m_items = new TreeMap<String, Long>();

	public void addItem( String name, long amount )
	{
		m_items.put( name, amount );
	}

	@Override
	public String toString()
	{
		return "{items=" + m_items + "}";
	}
}
