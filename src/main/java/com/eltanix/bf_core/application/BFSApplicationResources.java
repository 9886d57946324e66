/*
 * Declares the callback through which the application maps symbolic resource kinds to Android
 * resource ids, and class kinds to its concrete Class objects.
 */
package com.eltanix.bf_core.application;

public interface BFSApplicationResources
{
	public enum ResourceType
	{
		ResourceType_ApplicationIcon,
		ResourceType_NotificationIconSmall,
		ResourceType_NotificationIconLarge,
		ResourceType_ApplicationName,
		ResourceType_SplashScreen,
	};

	public enum ClassType
	{
		ClassType_MainApplication,
		ClassType_MainActivity,
	};

	public int getResourceId( ResourceType resourceType );
	public Class getClass( ClassType classType );
	

}
