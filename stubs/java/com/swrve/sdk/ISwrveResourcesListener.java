// Stand-in for the Swrve SDK's resources listener: told when campaigns and resources were refreshed.
package com.swrve.sdk;

public interface ISwrveResourcesListener
{
	void onResourcesUpdated();
}
