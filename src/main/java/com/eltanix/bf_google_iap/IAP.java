/*
 * Connects native code to the Google Play in-app billing service through the bound
 * IInAppBillingService interface, and reports results through the static native callbacks. init
 * binds the service, and its ServiceConnection stores the binder and probes in-app and
 * subscription support under m_billingServiceLock. The same lock is held around every later remote
 * call. Purchases and product queries claim the single m_requestHandle slot under the instance
 * monitor. releaseRequestHandle frees that slot just before the matching native callback:
 * purchases finish later in onActivityResult, and product queries finish on a worker thread.
 * Consumption and purchase listing run on the caller's thread and never take the slot.
 */
package com.eltanix.bf_google_iap;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.application.LifecycleProvider;
import com.eltanix.bf_core.debug.BFSDebug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Registers itself as a lifecycle listener when constructed, so a purchase result delivered to the
 * activity reaches onActivityResult here.
 */
public class IAP extends LifecycleListener
{
	// Success codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	// Failure codes
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED      = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE= 2;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE   = 3;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR    = 4;
	public static final int BILLING_RESPONSE_RESULT_ERROR              = 5;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED     = 7;

	// Bundle and Intent Keys
	public static final String RESPONSE_CODE 					   = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST       = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT                 = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA        = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST   = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_ITEM_LIST            = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE            = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST       = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Paging key in a getPurchases bundle; _getPurchases sends it back on the next call until it
	 * comes back empty.
	 */
	public static final String INAPP_CONTINUATION_TOKEN            = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST           = "ITEM_ID_LIST";
	public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST      = "ITEM_TYPE_LIST";
	public static final String ITEM_TYPE_INAPP                     = "inapp";
	public static final String ITEM_TYPE_SUBS                      = "subs";

	/**
	 * Implemented natively; each callback gets a Response, and all but the availability callback
	 * also echo the caller's handle so native code can match the reply to its request.
	 */
	public static native void nativeBillingServiceAvailable( final Response response );
	public static native void nativePurchaseFinished( final Response response, final Purchase purchase, long handle );
	public static native void nativeGetProductsFinished( final Response response, final Product[] productDetails, long handle );
	public static native void nativeGetPurchasesFinished( final Response response, final Purchase[] purchases, long handle );
	public static native void nativeConsumeFinished( final Response response, long handle );

	/**
	 * Each call builds a fresh instance that registers itself as a listener, so the request slot,
	 * the binder and the flags belong to that instance and are not shared between calls.
	 */
	public static IAP getInstance()
	{
		return new IAP( ApplicationContext.getLifecycleProvider() );
	}

	private IAP( LifecycleProvider lifeCycleProvider )
	{
		lifeCycleProvider.addLifecycleListener( this );
	}

	private static final int IAB_VERSION = 3; // Google Play Billing API version used for all calls

	private IInAppBillingService m_billingService; // Remote billing interface, external service
	/**
	 * The connection passed to bindService in init; its callbacks set and clear m_billingService.
	 */
	private ServiceConnection    m_serviceConnection;

	/**
	 * Set once init starts binding; a second init is answered with the in-flight code, and
	 * onActivityResult refuses purchase results while it is false.
	 */
	private boolean m_startupRequested = false;
	/**
	 * Written only by onServiceConnected under m_billingServiceLock; it becomes true only after
	 * the in-app probe succeeds and no RemoteException occurs.
	 */
	private boolean m_billingSupported = false;
	private boolean m_subscriptionsSupported = false;

	/**
	 * Guards m_billingService and the support flags; every remote call holds it, so
	 * onServiceDisconnected cannot null the binder in the middle of a call.
	 */
	private Object m_billingServiceLock = new Object();

	// Product details are requested in batches of at most this many ids
	private static final int MAX_NUMBER_SKU_DETAILS_PER_REQUEST = 20;

	// Returns the handle of the in-flight request and clears it so a new request can start
	private synchronized long  releaseRequestHandle()
	{
		// Synchronized on this, the same monitor doPurchase and getProducts use to claim the slot,
		// so a release cannot interleave with a claim.
		long handle = m_requestHandle;
		m_requestHandle = 0;
		return handle;
	}

	// Handle of the in-flight request, 0 when none is pending
	private long    m_requestHandle = 0;

	// Item type of the in-flight purchase, used when parsing the result in onActivityResult
	private String m_purchaseRequestItemType;

	/**
	 * Passed to startIntentSenderForResult; onActivityResult ignores results that carry any other
	 * request code.
	 */
	private static final int IAB_PURCHASE_REQUEST_CODE = 332254;

	public boolean isBillingSupported()
	{
		synchronized( m_billingServiceLock )
		{
			return m_billingSupported;
		}
	}

	public boolean isSubscriptionSupported()
	{
		synchronized( m_billingServiceLock )
		{
			return m_subscriptionsSupported;
		}
	}

	/**
	 * True only while the binder is present and the in-app probe succeeded; both values are read
	 * under one lock so they agree with each other.
	 */
	public boolean canPurchase()
	{
		synchronized( m_billingServiceLock )
		{
			return ( m_billingService != null && m_billingSupported );
		}
	}

	/**
	 * Normalizes the code: a missing value counts as OK, an Integer is used directly, a Long is
	 * narrowed by a cast, and any other type gives -1, which doPurchase maps to its own error
	 * code.
	 */
	private int getResponseCodeFromBundle( Bundle bundle )
	{
		int r_val;

		Object obj = bundle.get( RESPONSE_CODE );

		if ( obj == null )
		{
			// A missing response code is treated as OK
			BFSDebug.w( "Bundle with null response code, assuming OK (known issue)" );
			r_val = BILLING_RESPONSE_RESULT_OK;
		}
		else if ( obj instanceof Integer )
		{
			r_val = (Integer) obj;
		}
		else if ( obj instanceof Long )
		{
			r_val =  (int) ( (long) ( Long ) obj );
		}
		else
		{
			BFSDebug.e( "Unexpected type for bundle response code." );
			r_val = -1;
		}

		return r_val;
	}

	/**
	 * Same mapping as getResponseCodeFromBundle, applied to the intent extras; onActivityResult
	 * calls it only after checking that the intent is non-null.
	 */
	private int getResponseCodeFromIntent( Intent intent )
	{
		int r_val;

		Object obj = intent.getExtras().get( RESPONSE_CODE );

		if ( obj == null )
		{
			// A missing response code is treated as OK
			BFSDebug.w( "Intent with no response code, assuming OK (known issue)" );
			r_val = BILLING_RESPONSE_RESULT_OK;
		}
		else if ( obj instanceof Integer )
		{
			r_val = (Integer) obj;
		}
		else if ( obj instanceof Long )
		{
			r_val =  (int) ( (long) ( Long ) obj );
		}
		else
		{
			BFSDebug.e( "Unexpected type for intent response code." );
			r_val = -1;
		}

		return r_val;
	}


    /**
     * Reports through nativeBillingServiceAvailable either at once (already in flight, no
     * application, no billing service installed) or later from onServiceConnected once the support
     * probes finish.
     */
    public void init()
    {
		if( m_startupRequested )
		{
			// In progress init
			nativeBillingServiceAvailable( new Response( Response.IAP_RESPONSE_CODE_REQUEST_IN_FLIGHT, "Init request already in flight." ) );
		}
		else
		{
	        Application app = ApplicationContext.getMainApplicationInstance();

	        // The application instance is needed to bind the billing service
	        if( app == null )
	        {
	        	BFSDebug.e( "Activity not valid cannot get google iab billing interface." );

	        	nativeBillingServiceAvailable( new Response( Response.IAP_RESPONSE_CODE_BILLING_UNAVAILABLE, "" ) );
	        }
	        else
	        {
		        // Set before the asynchronous bind, so a repeated init while binding is answered
		        // as in flight instead of binding twice.
		        m_startupRequested = true;

				m_serviceConnection = new ServiceConnection()
				{
					@Override
					public void onServiceDisconnected( ComponentName name )
					{
						synchronized( m_billingServiceLock )
						{
							m_billingService = null;
						}
					}

					@Override
					public void onServiceConnected( ComponentName name, IBinder service )
					{
						// Held across both probes, so canPurchase and the request methods wait
						// until the binder and both flags are settled together.
						synchronized( m_billingServiceLock )
						{
							m_billingService = IInAppBillingService.Stub.asInterface(service);

							// Check we can do Billing on this device.
							String packageName = ApplicationContext.getMainApplicationInstance().getPackageName();

							try
							{
								// In-app support is required; on failure the method returns
								// without setting m_billingSupported, so canPurchase stays false
								// even though the binder is kept.
								int response = m_billingService.isBillingSupported( IAB_VERSION, packageName, ITEM_TYPE_INAPP );
								if( response != BILLING_RESPONSE_RESULT_OK )
								{
									BFSDebug.w( "GoogleIAP: billing v3 not supported on this device." );
									nativeBillingServiceAvailable( new Response( Response.IAP_RESPONSE_CODE_BILLING_UNAVAILABLE, "" ) );

									m_subscriptionsSupported = false;
									return;
								}

								// Subscription support is optional
								response = m_billingService.isBillingSupported( IAB_VERSION, packageName, ITEM_TYPE_SUBS );
								// A failed subscription probe is not an error here; doPurchase
								// later refuses subscription purchases while the flag is false.
								if ( response == BILLING_RESPONSE_RESULT_OK )
								{
									m_subscriptionsSupported = true;
								}
							}
							catch( RemoteException e )
							{
								// m_billingSupported is left unset, so canPurchase stays false
								// after a failed probe.
								nativeBillingServiceAvailable( new Response( Response.IAP_RESPONSE_CODE_REMOTE_EXCEPTION, e.getMessage() ) );
								return;
							}

							// Inform native code the service is up and running.
							nativeBillingServiceAvailable( new Response( Response.IAP_RESPONSE_CODE_OK, "Setup successful" ) );
							// Set after the callback but still under the lock, so any reader that
							// waits on the lock sees it set.
							m_billingSupported = true;
						}
					}
				};

				// setPackage limits resolution and binding to that single package's billing
				// service.
				Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
				serviceIntent.setPackage("com.android.vending");

				// First ensure the billing service exists on the device
				List<ResolveInfo> intentServices = app.getPackageManager().queryIntentServices( serviceIntent, 0 );
				// queryIntentServices returns an empty list when no matching service is installed;
				// this is reported as billing unavailable and no bind is attempted.
				if ( !intentServices.isEmpty() )
				{
					// Bind Google Play Service for IAB
					app.bindService( serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE );
				}
				else
				{
					nativeBillingServiceAvailable( new Response( Response.IAP_RESPONSE_CODE_BILLING_UNAVAILABLE, "Billing service unavailable on device" ) );
				}
	        }
		}
    }

	public void purchaseProduct( String productId, String developerGeneratedPayload, long callbackHandle )
	{
		doPurchase( productId, developerGeneratedPayload, ITEM_TYPE_INAPP, callbackHandle );
	}


	public void purchaseSubscription( String productId, String developerGeneratedPayload, long callbackHandle )
	{
		doPurchase( productId, developerGeneratedPayload, ITEM_TYPE_SUBS, callbackHandle );
	}


	/**
	 * Claims the single request slot, checks its preconditions, then starts the purchase UI. Every
	 * early exit releases the slot before calling nativePurchaseFinished with a numeric code. On
	 * success the slot and the item type stay set for onActivityResult.
	 */
	private void doPurchase( String productId, String developerGeneratedPayload, String itemType, long callbackHandle )
	{
		synchronized( this )
		{
			// A request is already in flight
			if( m_requestHandle != 0 )
			{
				// Echoes the caller's handle and leaves the pending one untouched, so the earlier
				// request still completes normally.
				nativePurchaseFinished( new Response( 11, "" ), new Purchase(), callbackHandle );
				return;
			}
			// The handle must be nonzero, because 0 marks an empty slot.
			m_requestHandle = callbackHandle;
			m_purchaseRequestItemType = itemType;
		}

		Activity mainAcitivity = ApplicationContext.getMainActivityInstance();
		if ( mainAcitivity == null )
		{
			callbackHandle = releaseRequestHandle();
			m_purchaseRequestItemType = "";

			nativePurchaseFinished( new Response( 13, "" ), new Purchase(), callbackHandle  );
			return;
		}

		// Relies on the subscription flag set by the probe during init.
		if( itemType.equals( ITEM_TYPE_SUBS ) && !m_subscriptionsSupported )
		{
			callbackHandle = releaseRequestHandle();
			m_purchaseRequestItemType = "";

			nativePurchaseFinished( new Response( 9, "" ), new Purchase(), callbackHandle );
		}
		else
		{
			try
			{
				Application app = ApplicationContext.getMainApplicationInstance();
				if ( app == null )
				{
					callbackHandle = releaseRequestHandle();
					m_purchaseRequestItemType = "";

					nativePurchaseFinished( new Response( 23, "" ), new Purchase(), callbackHandle );
				}
				else
				{
					// The product id must match an item registered for the app; the developer
					// payload is passed through unchanged to the purchase
					Bundle bundle;
					synchronized( m_billingServiceLock )
					{
						// The service may have disconnected since init; this check and
						// getBuyIntent share one lock hold, so the binder cannot vanish between
						// them.
						if( m_billingService == null )
						{
							callbackHandle = releaseRequestHandle();
							m_purchaseRequestItemType = "";
							nativePurchaseFinished( new Response( 12, "" ), new Purchase(), callbackHandle );
							return;
						}

						bundle = m_billingService.getBuyIntent( IAB_VERSION, app.getPackageName(), productId, itemType, developerGeneratedPayload );
					}

					int response = getResponseCodeFromBundle( bundle );
					if( response != BILLING_RESPONSE_RESULT_OK )
					{
						Response iap_response;
						// -1 comes from getResponseCodeFromBundle for an unrecognized code type
						// and is replaced by a separate code; any other code is the service's own
						// and passes through.
						if ( response == -1 )
						{
							iap_response = new Response( 15, "" );
						}
						else
						{
							iap_response = new Response( response, "" );
						}

						callbackHandle = releaseRequestHandle();
						nativePurchaseFinished( iap_response, new Purchase(), callbackHandle );
					}
					else
					{
						// Start purchase flow (this brings up the Google Play UI).
						// The result is delivered to onActivityResult()
						PendingIntent pendingIntent = bundle.getParcelable( RESPONSE_BUY_INTENT );
						// The slot stays claimed after this returns and is released in
						// onActivityResult when the matching request code arrives; the zero
						// arguments add no intent flags.
						mainAcitivity.startIntentSenderForResult(
								pendingIntent.getIntentSender(),
								IAB_PURCHASE_REQUEST_CODE,
								new Intent(),
								Integer.valueOf( 0 ),
								Integer.valueOf( 0 ),
								Integer.valueOf( 0 ) );
					}
				}
			}
			catch( final IntentSender.SendIntentException e )
			{
				callbackHandle = releaseRequestHandle();
				m_purchaseRequestItemType = "";

				nativePurchaseFinished( new Response( 14, e.getMessage() ), new Purchase(), callbackHandle );
			}
			catch( final RemoteException e )
			{
				callbackHandle = releaseRequestHandle();
				m_purchaseRequestItemType = "";
				nativePurchaseFinished( new Response( 10, e.getMessage() ), new Purchase(), callbackHandle );
			}
		}
	}


	/**
	 * Runs synchronously on the caller's thread without the request slot, so it can overlap a
	 * pending purchase or product query; only in-app items are consumed, and other types get an
	 * error code.
	 */
	public void consumePurchase( Purchase purchase, long callbackHandle )
	{
		if( !purchase.m_itemType.equals( ITEM_TYPE_INAPP ) )
		{
			nativeConsumeFinished( new Response( 21, "" ), callbackHandle );
		}
		else
		{
			Application app = ApplicationContext.getMainApplicationInstance();
			if ( app == null )
			{
				nativeConsumeFinished( new Response( 23, "" ), callbackHandle );
			}
			else
			{
				try
				{
					String purchaseToken = purchase.getToken();
					// A token missing from the purchase JSON yields an empty string, and both null
					// and empty are rejected before any remote call.
					if( purchaseToken == null || purchaseToken.equals( "" ) )
					{
						nativeConsumeFinished( new Response( 22, "" ), callbackHandle );
					}
					else
					{
						int response;

						synchronized( m_billingServiceLock )
						{
							if( m_billingService == null )
							{
								nativeConsumeFinished( new Response( 12, "" ), callbackHandle );
								return;
							}

							response = m_billingService.consumePurchase( IAB_VERSION, app.getPackageName(), purchaseToken );
						}
						// The service's consume result passes straight through as the response
						// code, 0 on success.
						nativeConsumeFinished( new Response( response, "" ), callbackHandle );
					}
				}
				catch( RemoteException e )
				{
					nativeConsumeFinished( new Response( 10, e.getMessage() ), callbackHandle );
				}
			}
		}
	}

	/**
	 * Claims the slot, then queries in-app ids and then subscription ids on a new thread, since
	 * the remote calls block. The slot is released on that thread just before the single combined
	 * callback.
	 */
	public void getProducts( final String[] iapProductIds, final String[] subscriptionProductIds, long callbackHandle )
	{
		synchronized( this )
		{
			// Only one request may be in flight at a time
			if( m_requestHandle != 0 )
			{
				nativeGetProductsFinished( new Response( Response.IAP_RESPONSE_CODE_REQUEST_IN_FLIGHT, "" ), new Product[ 0 ], callbackHandle );
				return;
			}
			m_requestHandle = callbackHandle;
		}

		Thread t = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					ArrayList<Product> products = new ArrayList<Product>();

					Response res = new Response( BILLING_RESPONSE_RESULT_OK, "" );

					// An empty array skips its query and leaves res OK, so two empty arrays give
					// an OK callback with no products.
					if( iapProductIds.length > 0 )
					{
						res = getProductDetails( ITEM_TYPE_INAPP, iapProductIds, products );
					}

					// Only continue if product loading was successful
					if( res.isSuccess() && subscriptionProductIds.length > 0 )
					{
						// If this fails, products still holds the in-app results, which are passed
						// to the callback along with the error.
						res = getProductDetails( ITEM_TYPE_SUBS, subscriptionProductIds, products );
					}

					long callbackHandle = releaseRequestHandle();
					IAP.nativeGetProductsFinished( res, products.toArray( new Product[ products.size() ] ), callbackHandle );
				}
			});

		t.start();
	}


	/**
	 * Appends parsed products to the shared list and returns the last batch's response, or the
	 * first failing one. For example, 45 ids give batches [0,20), [20,40) and [40,45). With an
	 * empty productIds the loop never runs and null is returned; getProducts only calls it with a
	 * non-empty array.
	 */
	private Response getProductDetails( String itemType, String[] productIds, ArrayList<Product> products )
	{
		Response response = null;
		Application app = ApplicationContext.getMainApplicationInstance();
		if ( app != null )
		{
			ArrayList<String> sourceArrayListProductIds = new ArrayList<String>( Arrays.asList( productIds ) );

			// We can ask for a maximum of 20 items per request.  Therefore, sending more requires multiple calls
			// to getSkuDetails
			int startingProductIdsIndex = 0;
			while ( startingProductIdsIndex < sourceArrayListProductIds.size() )
			{
				// Clamped to the list size, so the final batch may hold fewer than the maximum.
				int endingProductIdsIndex = startingProductIdsIndex + MAX_NUMBER_SKU_DETAILS_PER_REQUEST;
				if ( endingProductIdsIndex > sourceArrayListProductIds.size() )
				{
					endingProductIdsIndex = sourceArrayListProductIds.size();
				}

				// Copied into a new list because putStringArrayList takes an ArrayList and subList
				// only returns a view.
				ArrayList<String> requestListProductIds = new ArrayList<String>( sourceArrayListProductIds.subList( startingProductIdsIndex, endingProductIdsIndex ) );

				Bundle query_products = new Bundle();
				query_products.putStringArrayList( GET_SKU_DETAILS_ITEM_LIST, requestListProductIds );

				try
				{
					Bundle skuDetails;
					synchronized( m_billingServiceLock )
					{
						if( m_billingService == null )
						{
							response = new Response( Response.IAP_RESPONSE_CODE_BILLING_SERVICE_NOT_AVAILABLE, "" );
							break;
						}

						skuDetails = m_billingService.getSkuDetails( IAB_VERSION, app.getPackageName(), itemType, query_products );
					}
					int bundle_response = getResponseCodeFromBundle( skuDetails );
					// A non-OK code passes through as is; an OK code without the details list is
					// reported as a bad response.
					if ( !skuDetails.containsKey( RESPONSE_GET_SKU_DETAILS_LIST ) ||
							bundle_response != BILLING_RESPONSE_RESULT_OK )
					{
						if ( bundle_response != BILLING_RESPONSE_RESULT_OK )
						{
							BFSDebug.e( "Google IAP: getProductDetails failed with response code:" + bundle_response );
							response = new Response( bundle_response, "" );
							break;
						}

						response = new Response( Response.IAP_RESPONSE_CODE_BAD_RESPONSE, "" );
						break;
					}

					ArrayList<String> responseList = skuDetails.getStringArrayList( RESPONSE_GET_SKU_DETAILS_LIST );
					for ( String thisResponse : responseList )
					{
						Product product = new Product();
						// SetProductDetails returns false only when the entry is not valid JSON.
						if ( product.SetProductDetails( itemType, thisResponse ) )
						{
							products.add( product );

						}
					}

					// Entries that fail to parse are skipped without reporting an error
					response = new Response( bundle_response, "" );
				}
				catch( RemoteException e )
				{
					// The success check below then stops any further batches.
					response = new Response( Response.IAP_RESPONSE_CODE_REMOTE_EXCEPTION, e.getMessage() );
				}

				// Break out of loop if an error occurred
				if ( !response.isSuccess() )
				{
					break;
				}

				startingProductIdsIndex += MAX_NUMBER_SKU_DETAILS_PER_REQUEST;
			}
		}
		else
		{
			response = new Response( Response.IAP_RESPONSE_CODE_CANNOT_RETREIVE_APPLICATION, "" );
		}

		return response;
	}


	/**
	 * Runs synchronously without the request slot. Subscriptions are listed only if the in-app
	 * listing succeeds, and in-app purchases found before a failure are still returned with the
	 * error.
	 */
	public void getPurchases( long callbackHandle )
	{
		// Keep a single list of returned purchases for one callback
		ArrayList<Purchase> purchases = new ArrayList<Purchase>();

		// Check the INAPP products for any purchases
		Response res = _getPurchases( ITEM_TYPE_INAPP, purchases );
		if( res.isSuccess() )
		{
			// Check the SUBSCRIPTION products for any purchases
			res = _getPurchases( ITEM_TYPE_SUBS, purchases );
		}

		nativeGetPurchasesFinished( res, purchases.toArray( new Purchase[ purchases.size() ] ), callbackHandle );
	}

	/**
	 * Pages through the service's list: the first call passes a null token, each later call passes
	 * the token from the previous bundle, and the loop stops when it is null or empty. Purchases
	 * are appended to the shared list page by page.
	 */
	private Response _getPurchases( String itemType, ArrayList<Purchase> purchases )
	{
		Response response;
		Application app = ApplicationContext.getMainApplicationInstance();
		if ( app == null )
		{
			response = new Response( 23, "" );
		}
		else
		{
			String continueToken = null;
			response = new Response( BILLING_RESPONSE_RESULT_OK, "" );
			try
			{
				do
				{
					Bundle response_bundle;
					synchronized( m_billingServiceLock )
					{
						if( m_billingService == null )
						{
							response = new Response( 3, "" );
							// break leaves the do-while, skips the token read and returns this
							// error.
							break;
						}

						response_bundle = m_billingService.getPurchases( IAB_VERSION, app.getPackageName(), itemType, continueToken );
					}

					int response_code = getResponseCodeFromBundle( response_bundle );
					if( response_code == BILLING_RESPONSE_RESULT_OK )
					{
						// All three lists must be present, but only the data and signature lists
						// are read, paired by index.
						if( response_bundle.containsKey( RESPONSE_INAPP_ITEM_LIST ) &&
							response_bundle.containsKey( RESPONSE_INAPP_PURCHASE_DATA_LIST ) &&
							response_bundle.containsKey( RESPONSE_INAPP_SIGNATURE_LIST ) )
						{
							ArrayList<String> purchaseDataList = response_bundle.getStringArrayList( RESPONSE_INAPP_PURCHASE_DATA_LIST );
							ArrayList<String> signatureList = response_bundle.getStringArrayList( RESPONSE_INAPP_SIGNATURE_LIST );

							// Purchases whose data fails to parse are skipped
							for( int scan = 0; scan < purchaseDataList.size(); scan++ )
							{
								String purchaseData = purchaseDataList.get( scan );
								String signature = signatureList.get( scan );
								try
								{
									Purchase purchase = new Purchase( itemType, purchaseData, signature );
									purchases.add( purchase );
								}
								catch( org.json.JSONException e )
								{
									// Skip the bad data packet
									BFSDebug.e( "Error parsing purchase json data occured. Product not retrieved for purchase" );
								}
							}
						}
						else
						{
							response = new Response( 17, "" );
							break;
						}
					}
					else
					{
						response = new Response( response_code, "" );
						break;
					}
					// getString returns null when the key is absent, which ends the loop the same
					// way an empty token does.
					continueToken = response_bundle.getString( INAPP_CONTINUATION_TOKEN );
				}
				while ( !TextUtils.isEmpty( continueToken ) );
			}
			catch( RemoteException e )
			{
				// A RemoteException on any page ends the listing; purchases from earlier pages
				// stay in the list.
				response = new Response( 10, e.getMessage() );
			}
		}

		return response;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Results carrying other request codes are ignored and leave the request slot untouched.
		if( requestCode == IAB_PURCHASE_REQUEST_CODE )
		{
			if ( !m_startupRequested )
			{
				// Even a result arriving before init releases the slot, so later requests are not
				// blocked.
				long callbackHandle = releaseRequestHandle();
				nativePurchaseFinished( new Response( 16, "onActivityResult called but init not requested" ), new Purchase(), callbackHandle );
			}
			else
			{
				if ( data == null )
				{
					long callbackHandle = releaseRequestHandle();
					nativePurchaseFinished( new Response( 17, "" ), new Purchase(), callbackHandle );
				}
				else
				{
					int responseFormIntent = getResponseCodeFromIntent( data );
					String purchaseData = data.getStringExtra( RESPONSE_INAPP_PURCHASE_DATA );
					String dataSignature = data.getStringExtra( RESPONSE_INAPP_SIGNATURE );

					Response iap_response;
					Purchase purchase = new Purchase();
					// Success needs both RESULT_OK and an OK code in the intent. A cancelled
					// activity reports USER_CANCELED whatever the intent says, and any other mix
					// passes the intent's code through. For example, RESULT_OK with code 7 reaches
					// the last branch and reports 7.
					if( resultCode == Activity.RESULT_OK && responseFormIntent == BILLING_RESPONSE_RESULT_OK )
					{
						// Transaction successful
						if( purchaseData != null && dataSignature != null )
						{
							try
							{
								// Uses the item type stored by doPurchase, so consumePurchase can
								// later tell in-app from subscription.
								purchase = new Purchase( m_purchaseRequestItemType, purchaseData, dataSignature );
								iap_response = new Response( BILLING_RESPONSE_RESULT_OK, "" );
							}
							catch( JSONException e )
							{
								iap_response = new Response( 19, e.getMessage() );
							}
						}
						else
						{
							iap_response = new Response( 18, "" );
						}
					}
					else if( resultCode == Activity.RESULT_CANCELED )
					{
						// Cancelled the transaction
						iap_response = new Response( BILLING_RESPONSE_RESULT_USER_CANCELED, "" );
					}
					else
					{
						iap_response = new Response( responseFormIntent, "" );
					}

					// Released before the callback, so a new request started from within it is not
					// refused as in flight.
					long callbackHandle = releaseRequestHandle();
					nativePurchaseFinished( iap_response, purchase, callbackHandle );
				}
			}
		}
	}
}
