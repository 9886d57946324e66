/*
 * Opens WebViewActivity with a URL, a script to run after load and an orientation code. It tells
 * native code through webViewDismissed, passing the handle given to show, once that activity
 * returns. It registers itself as a lifecycle listener just before starting the activity for a
 * result and removes itself when the matching result arrives.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.content.Intent;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.debug.BFSDebug;

public class WebView extends LifecycleListener
{
	private static final int WEB_VIEW_RESULT = 76249827;
	
	private long m_callbackHandle = -1;
	
	public static native void webViewDismissed(long callbackHandle);
	
	public boolean show(final String url, final String javascript, final int orientation, final long callbackHandle)
	{
		boolean started = false;
		
		final Activity activity = ApplicationContext.getMainActivityInstance();
		
		if(activity == null)
		{
			BFSDebug.e("WebView.show(): activity is NULL.");
		}
		else
		{
			m_callbackHandle = callbackHandle;
			
			ApplicationContext.runOnMainThread(new Runnable()
			{
				public void run()
				{
					
					Intent intent = new Intent(activity, WebViewActivity.class);
					// These literal keys match WebViewActivity's EXTRA_ constants.
					intent.putExtra("url_extra", url);
					intent.putExtra("javascript_extra", javascript);
					intent.putExtra("orientation_extra", orientation);
					
					ApplicationContext.getLifecycleProvider().addLifecycleListener(WebView.this);
					
					activity.startActivityForResult(intent, WEB_VIEW_RESULT);
				}
			});
			
			// True is returned whenever a main activity exists, without waiting on the Runnable.
			started = true;
		}
		
		return started;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == WEB_VIEW_RESULT)
		{
			webViewDismissed(m_callbackHandle);

			ApplicationContext.getLifecycleProvider().removeLifecycleListener(this);
		}
	}
}
