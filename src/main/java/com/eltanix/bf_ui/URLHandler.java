/*
 * Opens a string or Uri with an ACTION_VIEW intent started from the main activity, letting the
 * system choose the handler; the string form is parsed into a Uri first.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.eltanix.bf_core.application.ApplicationContext;

class URLHandler
{
	public static void openExternalURL(final String url)
	{
		openExternalUri(Uri.parse(url));
	}
	
	public static void openExternalUri(final Uri uri)
	{
		Intent open_intent = new Intent(Intent.ACTION_VIEW).setData(uri);
		Activity main_activity = ApplicationContext.getMainActivityInstance();
		main_activity.startActivity(open_intent);
	}
}
