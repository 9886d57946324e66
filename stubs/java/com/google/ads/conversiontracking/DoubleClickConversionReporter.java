// Stand-in for Google's DoubleClick conversion tracking reporter: each report is a log line
// (tag "DoubleClickConversionReporter").
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class DoubleClickConversionReporter
{
	public static void reportWithConversionId( Context context, String conversionId, String label, String value, boolean isRepeatable )
	{
		Log.i( "DoubleClickConversionReporter", "reportWithConversionId(" + context.getPackageName() + ", " + conversionId + ", " + label + ", " + value + ", " + isRepeatable + ")" );
	}
}
