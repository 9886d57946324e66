// Stand-in for the Swrve SDK's resource manager: holds the resources the server sent. No server
// is reached here, so it holds none: getResource answers null and attributes their defaults.
package com.swrve.sdk;

import java.util.HashMap;
import java.util.Map;

public class SwrveResourceManager
{
	private final Map<String, SwrveResource> m_resources = new HashMap<String, SwrveResource>();

	public SwrveResource getResource( String resourceName )
	{
		return m_resources.get( resourceName );
	}

	public String getAttributeAsString( String resourceName, String attributeName, String defaultValue )
	{
		SwrveResource resource = getResource( resourceName );
		return ( resource != null ) ? resource.getAttributeAsString( attributeName, defaultValue ) : defaultValue;
	}
}
