/*
 * Starts VideoActivity from the main activity and reports back to native code through
 * videoActivityDismissed when it returns. show stores the caller's handle and turns a raw/ path
 * into an android.resource URI. Inside the Runnable given to runOnMainThread, it registers itself
 * as a lifecycle listener before starting the activity for a result. onActivityResult matches the
 * request code, passes the stored handle to native code and unregisters. One instance holds one
 * handle, so a second show before the first result replaces it.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.content.Intent;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.debug.BFSDebug;

public class VideoPlayer extends LifecycleListener
{
	private static final int VIDEO_ACTIVITY_RESULT = 100001337;
	
	private long m_callbackHandle = -1;
	
	private static final String RAW_PREFIX = "raw/";

	public static native void videoActivityDismissed(long callbackHandle);

	public boolean show(String filePath, final long callbackHandle)
	{
		boolean started = false;
		
		final Activity activity = ApplicationContext.getMainActivityInstance();
		
		if (activity == null)
		{
			BFSDebug.e("VideoPlayer.show(): activity is NULL.");
		}
		else
		{
			m_callbackHandle = callbackHandle;
			
			String uri = filePath;

			if (filePath.startsWith(RAW_PREFIX))
			{
				String relativePath = filePath.substring(RAW_PREFIX.length());
				
				// Strip out file extension
				
				int dotPos = relativePath.lastIndexOf(".");
				
				if (dotPos != -1)
				{
					int slashPos = relativePath.lastIndexOf("/");
					
					if ((slashPos == -1) || (dotPos > slashPos))
					{
						relativePath = relativePath.substring(0, dotPos);
					}
				}
				
				String pckg = ApplicationContext.getMainApplicationInstance().getClass().getPackage().getName();
				uri = "android.resource://" + pckg + "/" + RAW_PREFIX + relativePath;
			}

			final String final_uri = uri;
			
			ApplicationContext.runOnMainThread(new Runnable()
			{
				public void run()
				{
					Intent intent = new Intent(activity, VideoActivity.class);
					
					intent.putExtra(VideoActivity.EXTRA_VIDEO_URI, final_uri);
					
					ApplicationContext.getLifecycleProvider().addLifecycleListener(VideoPlayer.this);
					
					activity.startActivityForResult(intent, VIDEO_ACTIVITY_RESULT);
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
		if (requestCode == VIDEO_ACTIVITY_RESULT)
		{
			videoActivityDismissed(m_callbackHandle);

			ApplicationContext.getLifecycleProvider().removeLifecycleListener(this);
		}
	}
}
