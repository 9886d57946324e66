package com.eltanix.bf_core.application;

/**
 * A lifecycle listener gives application code hooks into the lifecycle events in android.
 * Most of the methods are empty. Implementations should override methods of interest. For
 * further reference, see the android class reference for Activity.
 */
public abstract class LifecycleListener {
    /**
     * Called when the application launch occurs. This will only ever be
     * called once, and will not be called again if the app is returned to the foreground.
     */
    public void onApplicationLaunch() {
    }

    /**
     * Called when activity is started.
     */
    public void onActivityStart() {
    }

    /**
     * Called when activity is stopped.
     */
    public void onActivityStop() {
    }

    /**
     * Called when activity is paused.
     */
    public void onActivityPause() {
    }

    /**
     * Called when activity is resumed.
     */
    public void onActivityResume() {
    }

    /**
     * Called when activity is created.
     */
    public void onActivityCreate() {
    }

    /**
     * Called when activity is destroyed.
     */
    public void onActivityDestroy() {
    }

    /**
     * Called when a configuration change occurs during activity lifecycle.
     * @param a_newConfiguration The new configuration.
     */
    public void onActivityConfigurationChanged( android.content.res.Configuration a_newConfiguration ) {
    }

    /**
     * Called when window focus changes.
     * @param hasFocus True if it got focused, false otherwise.
     */
    public void onActivityWindowFocusChanged( boolean hasFocus ) {
    }

    /**
     * Called when onActivityResult(...) is invoked on the MainActivity.
     * @param a_requestCode The original request code.
     * @param a_resultCode Whether the activity provided a result acceptable to the request.
     * @param a_data Data packet returned from the activity.
     */
    public void onActivityResult( int a_requestCode, int a_resultCode, android.content.Intent a_data ) {
    }

	/**
 	 * Called when the application invokes a url handler via a custom url scheme
 	 */
	public void onHandleUrl( String a_url )
	{
	}
}
