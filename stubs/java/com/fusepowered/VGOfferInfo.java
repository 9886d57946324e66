// Stand-in for the Fuse SDK's virtual goods offer type (only named in a listener signature).
package com.fusepowered;

public class VGOfferInfo
{
}
