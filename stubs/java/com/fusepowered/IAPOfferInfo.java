// Stand-in for the Fuse SDK's in-app purchase offer type (only named in a listener signature).
package com.fusepowered;

public class IAPOfferInfo
{
}
