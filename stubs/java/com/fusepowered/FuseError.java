// Stand-in for the Fuse SDK's error value: the error code the wrapper logs.
package com.fusepowered;

public class FuseError
{
	public int errorCode;
}
