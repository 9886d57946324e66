// Stand-in for com.facebook.Settings (Facebook Android SDK 3.x): initialising only logs a line.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings
{
	public static void sdkInitialize(Context context)
	{
		Log.i("FacebookStandIn", "Settings.sdkInitialize");
	}
}
