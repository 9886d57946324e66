// Stand-in for Amazon IAP v1's PurchasingObserver: receives PurchasingManager's answers on the
// main thread.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class PurchasingObserver
{
	public PurchasingObserver( Context context )
	{
	}

	public abstract void onSdkAvailable( boolean isSandboxMode );
	public abstract void onGetUserIdResponse( GetUserIdResponse response );
	public abstract void onItemDataResponse( ItemDataResponse response );
	public abstract void onPurchaseResponse( PurchaseResponse response );
	public abstract void onPurchaseUpdatesResponse( PurchaseUpdatesResponse response );
}
