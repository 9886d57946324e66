// Stand-in for the Swrve SDK's resource: a named set of string attributes from the server.
package com.swrve.sdk;

import java.util.Map;

public class SwrveResource
{
	private final Map<String, String> m_attributes;

	SwrveResource( Map<String, String> attributes )
	{
		m_attributes = attributes;
	}

	public String getAttributeAsString( String attributeName, String defaultValue )
	{
		String value = m_attributes.get( attributeName );
		return ( value != null ) ? value : defaultValue;
	}
}
