// Stand-in for Amazon IAP v1's Offset: where a purchase-updates request starts reading receipts.
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset( "BEGINNING" );

	private final String m_value;

	public Offset( String value )
	{
		m_value = value;
	}

	@Override
	public String toString()
	{
		return m_value;
	}
}
