// Stand-in for Google Play services' GooglePlayServicesUtil: Play services are there (SUCCESS)
// only when the package com.google.android.gms is installed on the device, else SERVICE_MISSING;
// the error dialog is a plain cancelable dialog whose button opens the store page of the package.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil
{
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {}

	public static int isGooglePlayServicesAvailable( Context context )
	{
		try
		{
			// Only presence is checked here, unlike Play services, which also answers codes such
			// as an outdated, disabled or invalid install.
			context.getPackageManager().getPackageInfo( GOOGLE_PLAY_SERVICES_PACKAGE, 0 );
			return ConnectionResult.SUCCESS;
		}
		catch( PackageManager.NameNotFoundException e )
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static Dialog getErrorDialog( int errorCode, final Activity activity, final int requestCode )
	{
		if( errorCode == ConnectionResult.SUCCESS )
		{
			return null;
		}
		return new AlertDialog.Builder( activity )
				.setTitle( "Google Play services" )
				.setMessage( "This app needs Google Play services, which are missing on this device (error " + errorCode + ")." )
				.setCancelable( true )
				.setPositiveButton( "Get Google Play services", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE ) );
						activity.startActivityForResult( intent, requestCode );
					}
				} )
				.create();
	}
}
