package com.eltanix.bf_core.debug;

import android.util.Log;

/**
 * Static wrapper over android.util.Log. Every message uses the fixed tag TAG, and each call is
 * dropped while LOG_ENABLED is false.
 */
public class BFSDebug
{
    public static final String TAG = "plt_java";

    // Wrap android printing for a system we can shutoff
    public static boolean LOG_ENABLED = true;

    public static final void setEnabled( boolean enabled )
    {
        LOG_ENABLED = enabled;
    }

    public static final void e( String tag )
    {
        if( LOG_ENABLED )
            Log.e( TAG, tag );
    }
        /**
         * The string parameter becomes the log message, not the Android log tag.
         */
        public static final void e( String tag, Throwable throwable )
    {
        if( LOG_ENABLED )
            Log.e( TAG, tag, throwable );
    }
        public static final void i( String tag )
    {
        if( LOG_ENABLED )
            Log.i( TAG, tag );
    }
        public static final void i( String tag, Throwable throwable )
    {
        if( LOG_ENABLED )
            Log.i( TAG, tag, throwable );
    }
        public static final void w( String tag )
    {
        if( LOG_ENABLED )
            Log.w( TAG, tag );
    }
        public static final void w( String tag, Throwable throwable )
    {
        if( LOG_ENABLED )
            Log.w( TAG, tag, throwable );
    }
        public static final void v( String tag )
    {
        if( LOG_ENABLED )
            Log.v( TAG, tag );
    }
        public static final void v( String tag, Throwable throwable )
    {
        if( LOG_ENABLED )
            Log.v( TAG, tag, throwable );
    }
        public static final void d( String tag )
    {
        if( LOG_ENABLED )
            Log.d( TAG, tag );
    }
        public static final void d( String tag, Throwable throwable )
    {
        if( LOG_ENABLED )
            Log.d( TAG, tag, throwable );
    }
}
