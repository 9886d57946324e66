// Stand-in for the Fuse SDK's friend/player type (only named in a listener signature).
package com.fusepowered.util;

public class Player
{
}
