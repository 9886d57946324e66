// Stand-in for com.facebook.AppEventsLogger (Facebook Android SDK 3.x): an app activation only logs a line.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	public static void activateApp(Context context, String applicationId)
	{
		Log.i("FacebookStandIn", "AppEventsLogger.activateApp " + applicationId);
	}
}
