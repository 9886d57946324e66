// Stand-in for the Fuse SDK's rewarded-ad result: the reward amount given when an ad completes.
package com.fusepowered;

public class RewardedInfo
{
	public float rewardAmount;
}
