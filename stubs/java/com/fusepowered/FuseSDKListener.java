// Stand-in for the Fuse SDK's listener interface: the callbacks the FuseSDK stand-in makes.
package com.fusepowered;

public interface FuseSDKListener
{
	void sessionStartReceived();
	void adAvailabilityResponse( boolean available, int error );
	void adWillClose();
}
