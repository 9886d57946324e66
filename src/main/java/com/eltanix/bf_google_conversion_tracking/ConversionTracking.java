/*
 * Reports a conversion with the given id through the DoubleClick conversion reporter, using the
 * main application as the context.
 */
package com.eltanix.bf_google_conversion_tracking;

import android.content.Context;

import com.eltanix.bf_core.application.ApplicationContext;
import com.google.ads.conversiontracking.DoubleClickConversionReporter;

class ConversionTracking 
{	
	static void TrackConversion(String conversionId)
	{
	    {
	    	Context context = ApplicationContext.getMainApplicationInstance();
	    	// With no application instance, the conversion is dropped silently, with no retry and
	    	// no log.
	    	if(context != null)
	    	{
		        DoubleClickConversionReporter.reportWithConversionId(
		        	context,
		            conversionId,
		            null, null, false);
	    	}
	    }
	}
}
