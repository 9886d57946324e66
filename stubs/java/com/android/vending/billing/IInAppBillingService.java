// Stand-in for Google Play's in-app billing AIDL contract (IInAppBillingService, API v3): the
// calls bf_google_iap.IAP makes, as a Java interface, and its Stub. No Play Store is on this
// device; BillingStoreStandIn (beside this file) is the store a test may bind.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported( int apiVersion, String packageName, String type ) throws RemoteException;

	Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle ) throws RemoteException;

	Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload ) throws RemoteException;

	Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken ) throws RemoteException;

	int consumePurchase( int apiVersion, String packageName, String purchaseToken ) throws RemoteException;

	/**
	 * Unlike an AIDL-generated Stub, this one has no onTransact, so calls coming through transact
	 * never reach these methods.
	 */
	abstract class Stub extends Binder implements IInAppBillingService
	{
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface( this, DESCRIPTOR );
		}

		// Only a binder living in this process (a local Stub) is understood: there is no proxy
		// for a remote one, so that answers null.
		public static IInAppBillingService asInterface( IBinder binder )
		{
			if( binder == null )
			{
				return null;
			}
			IInterface local = binder.queryLocalInterface( DESCRIPTOR );
			return ( local instanceof IInAppBillingService ) ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
