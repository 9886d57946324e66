/*
 * Routes log output to android.util.Log under one fixed tag, at error, info, warning, verbose and
 * debug levels, each with and without a Throwable. Every method checks the shared static
 * LOG_ENABLED flag first, so setEnabled(false) silences all of them at once.
 */
package com.eltanix.bf_core.debug;

import android.util.Log;

public class BFSDebug
{
    /**
     * All output carries this tag, so filtering logcat by it shows every message from these
     * methods.
     */
    public static final String TAG = "plt_java";

    // Wrap android printing for a system we can shutoff
    public static boolean LOG_ENABLED = true;

    /**
     * Sets the same public flag callers could assign directly, affecting every later logging call
     * in the process.
     */
    public static final void setEnabled( boolean enabled )
    {
        LOG_ENABLED = enabled;
    }

    public static final void e( String message )
    {
        if( LOG_ENABLED )
            Log.e( TAG, message );
    }
        /**
         * Passing the throwable lets Log append its stack trace after the message.
         */
        public static final void e( String message, Throwable throwable )
    {
        if( LOG_ENABLED )
            Log.e( TAG, message, throwable );
    }
        public static final void i( String message )
    {
        if( LOG_ENABLED )
            Log.i( TAG, message );
    }
        public static final void i( String message, Throwable throwable )
    {
        if( LOG_ENABLED )
            Log.i( TAG, message, throwable );
    }
        public static final void w( String message )
    {
        if( LOG_ENABLED )
            Log.w( TAG, message );
    }
        public static final void w( String message, Throwable throwable )
    {
        if( LOG_ENABLED )
            Log.w( TAG, message, throwable );
    }
        public static final void v( String message )
    {
        if( LOG_ENABLED )
            Log.v( TAG, message );
    }
        public static final void v( String message, Throwable throwable )
    {
        if( LOG_ENABLED )
            Log.v( TAG, message, throwable );
    }
        public static final void d( String message )
    {
        if( LOG_ENABLED )
            Log.d( TAG, message );
    }
        public static final void d( String message, Throwable throwable )
    {
        if( LOG_ENABLED )
            Log.d( TAG, message, throwable );
    }
}
