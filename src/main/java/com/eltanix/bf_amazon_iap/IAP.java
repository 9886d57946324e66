/*
 * Bridges the Amazon in-app purchasing SDK to native code. Public request methods start SDK
 * requests, and the observer callbacks turn SDK results into response codes and Product or
 * Purchase objects, which they pass to static native methods. Only one caller request runs at a
 * time. It is tracked by m_requestHandle under m_requestLock: a nonzero handle makes new requests
 * report "already in flight", and each completion path clears it through releaseRequestHandle.
 * Each activity resume queries the user id. A changed user starts a receipt sync whose purchases
 * are pushed one by one, while getPurchases collects receipt pages and returns them together.
 */
package com.eltanix.bf_amazon_iap;

import android.app.Activity;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.application.LifecycleProvider;
import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_core.jni.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IAP extends LifecycleListener
{
  
  /**
   * Guards m_requestHandle and the initial-sync flag so that a request's check and its claim of
   * the slot happen together.
   */
  private Object m_requestLock = new Object( );
  private PurchasingObserver m_observerProxy;
  
  /**
   * Zero means no caller request is pending; otherwise it holds the caller's handle, which is
   * passed back with the finished result.
   */
  private long m_requestHandle;
  /**
   * Holds the id returned by initiatePurchaseRequest, so _onPurchaseResponse can tell the caller's
   * own purchase from other purchase responses.
   */
  private String m_purchaseRequestId;
  
  /**
   * Starts empty, so the first successful user-id response with a non-empty id counts as a user
   * change and starts a sync.
   */
  private String m_currentUserId;
  /**
   * True while the sync started by a user change is paging. Its pages go straight to native code
   * instead of into m_purchasesToRestore.
   */
  private boolean m_isIntialPurchasedProductSync;
  /**
   * Collects every page of a getPurchases request until the last page arrives.
   */
  private ArrayList<Purchase> m_purchasesToRestore;
  
  private boolean m_isSandbox;
  /**
   * Starts true and is cleared only when a user-id request fails.
   */
  private boolean m_billingSupported;
  
  private IAP( Activity activity, LifecycleProvider lifeCycleProvider )
  {
    m_requestHandle = 0;
    m_purchaseRequestId = "";
    m_currentUserId = "";
    m_isSandbox = false;
    m_billingSupported = true;
    m_observerProxy = null;
    
    m_isIntialPurchasedProductSync = false;
    m_purchasesToRestore = new ArrayList<Purchase>( );
    
    lifeCycleProvider.addLifecycleListener( this );
    
    // Each SDK callback forwards to the matching underscore method on this instance.
    m_observerProxy = new PurchasingObserver( activity )
    {
      @Override
      public void onGetUserIdResponse( GetUserIdResponse response )
      {
        IAP.this._onGetUserIdResponse( response );
      }

      @Override
      public void onItemDataResponse( ItemDataResponse response )
      {
        IAP.this._onItemDataResponse( response );
      }

      @Override
      public void onPurchaseResponse( PurchaseResponse response )
      {
        IAP.this._onPurchaseResponse( response );
      }

      @Override
      public void onPurchaseUpdatesResponse( PurchaseUpdatesResponse response )
      {
        IAP.this._onPurchaseUpdatesResponse( response );
      }

      @Override
      public void onSdkAvailable( boolean isSandboxMode )
      {
        IAP.this._onSdkAvailable( isSandboxMode );
      }
    };
    
    PurchasingManager.registerObserver( m_observerProxy );
  }
  
  private ArrayList<Purchase> createPurchasesFromReceipts( PurchaseUpdatesResponse response )
  {
    Set<Receipt> receipts = response.getReceipts( );
    String userId = response.getUserId( );
    
    ArrayList<Purchase> purchases = new ArrayList<Purchase>( );
    
    if( receipts != null )
    {
      for( Receipt receipt : receipts )
      {
        if( receipt != null )
        {
          purchases.add( new Purchase( userId, receipt ) );
        }
        else
        {
          BFSDebug.e( "Amazon returned a null receipt." );
        }
      }
    }
    
    return purchases;
  }
  
  /**
   * Reads and zeroes the handle in one locked step, which frees the slot before the native
   * callback runs.
   */
  private long releaseRequestHandle( )
  {
    synchronized( m_requestLock )
    {
      long handle = m_requestHandle;
      m_requestHandle = 0;
      return handle;
    }
  }
  
  /**
   * Builds a new instance, and so registers another listener and another observer, on every call.
   * Returns null when no lifecycle provider exists.
   */
  static public IAP getInstance( )
  {
    LifecycleProvider lifeCycleProvider = ApplicationContext.getLifecycleProvider( );
    
    if( lifeCycleProvider == null )
    {
      BFSDebug.e( "ApplicationLifeCcleProvider not valid cannot construct google IAP." );
      return null;
    }
    
    Activity activity = ApplicationContext.getMainActivityInstance( );
    return new IAP( activity, lifeCycleProvider );
  }
  
  public boolean isSandbox( )
  {
    return m_isSandbox;
  }
  
  /**
   * When busy, this reports failure to the new caller's handle at once with a null purchase and
   * leaves the pending request untouched.
   */
  public void purchaseProduct( String productId, long handle )
  {
    synchronized( m_requestLock )
    {
      if( m_requestHandle != 0 )
      {
        nativePurchaseFinished( new IAPResponse( IAPResponse.IAP_RESPONSE_CODE_REQUEST_ALREADY_IN_FLIGHT ), null, handle );
      }
      else
      {
        m_requestHandle = handle;
        m_purchaseRequestId = PurchasingManager.initiatePurchaseRequest( productId );
      }
    }
  }
  
  /**
   * Refused during an initial sync because that sync and this request share the same
   * purchase-updates paging, so their pages would mix.
   */
  public void getPurchases( long handle )
  {
    synchronized( m_requestLock )
    {
      if( m_requestHandle != 0 )
      {
        nativeGetPurchasesFinished( new IAPResponse( IAPResponse.IAP_RESPONSE_CODE_REQUEST_ALREADY_IN_FLIGHT ), new Purchase[0], handle );
        return;
      }
      else if( m_isIntialPurchasedProductSync )
      {
        nativeGetPurchasesFinished( new IAPResponse( IAPResponse.IAP_RESPONSE_CODE_PURCHASE_UPDATE_FAILED ), new Purchase[0], handle );
        return;
      }
      
      // The slot is claimed inside the lock, but the SDK request is started outside it.
      m_requestHandle = handle;
    }
    
    //start update
    PurchasingManager.initiatePurchaseUpdatesRequest( com.amazon.inapp.purchasing.Offset.BEGINNING );
  }
  
  public boolean canPurchase( )
  {
    return m_billingSupported;
  }
  
  /**
   * Duplicate ids collapse in the set, so {"a","a","b"} requests two SKUs. The order the caller
   * asked for is not kept.
   */
  public void getProducts( String[] productIds, long handle )
  {
    synchronized( m_requestLock )
    {
      if( m_requestHandle != 0 )
      {
        nativeGetProductsFinished( new IAPResponse( IAPResponse.IAP_RESPONSE_CODE_REQUEST_ALREADY_IN_FLIGHT ), new Product[0], handle );
        return;
      }
      
      m_requestHandle = handle;
    }
    
    Set<String> uniqueProductIds = new HashSet<String>( );
    
    for( int scan=0;scan<productIds.length;++scan )
    {
      uniqueProductIds.add(productIds[scan]);
    }
    
    PurchasingManager.initiateItemDataRequest( uniqueProductIds );
  }
  
  public void _onGetUserIdResponse( GetUserIdResponse response )
  {
    GetUserIdResponse.GetUserIdRequestStatus status = response.getUserIdRequestStatus( );
    
    switch( status )
    {
      case SUCCESSFUL:
      {
        String userId = response.getUserId( );
        
        //if the user has changed and we need to sync receipts.
        if( userId.equals( m_currentUserId ) == false )
        {
          m_currentUserId = userId;
          // The flag is set under the lock so that getPurchases sees it and refuses while the sync
          // runs.
          synchronized( m_requestLock )
          {
            m_isIntialPurchasedProductSync = true;
          }
          //start update
          PurchasingManager.initiatePurchaseUpdatesRequest( Offset.BEGINNING );
        }
      } break;
      
      case FAILED:
      {
      //if the query failed we're going to say there is no billings support.
        BFSDebug.e( "Amazon IAP: onGetUserIdResponse signaled FAILURE." );
        // After this, canPurchase returns false for the life of this instance.
        m_billingSupported = false;
      } break;
    }
  }
  
  public void _onItemDataResponse( ItemDataResponse response )
  {
    ArrayList<Product> products = new ArrayList<Product>( );

    int response_code = IAPResponse.IAP_RESPONSE_CODE_OK;
    switch( response.getItemDataRequestStatus( ) )
    {
      case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
        //  The request has succeeded for all SKUS, but there is no data for some
        //  of the SKUs. Falls through to collect the available item data.
        
        for( String sku : response.getUnavailableSkus( ) )
          BFSDebug.i( "Amazon IAP: Unavailable SKU:" + sku );
        
      case SUCCESSFUL:
        //  This is the successful state, get the item data
        Map<String, Item> items = response.getItemData( );
        // Products follow the map's key order, not the requested order.
        for( String key : items.keySet( ) )
        {
          Item item = items.get( key );
          products.add( new Product( item ) );
        }
        
        break;
        
      // On failure the list stays empty, so native code gets an empty array with the failure code.
      case FAILED:
        //  Request failed.
        response_code = IAPResponse.IAP_RESPONSE_CODE_ITEM_DATA_RESPONSE_FAILURE;
        break;
    }

    // The handle is released whatever the status; a status outside the switch leaves code OK with
    // no products.
    long handle = releaseRequestHandle( );
    nativeGetProductsFinished( new IAPResponse( response_code ), products.toArray( new Product[ products.size( ) ] ), handle );
  }
  
  public void _onPurchaseResponse( PurchaseResponse response )
  {
    int response_code = IAPResponse.IAP_RESPONSE_CODE_OK;
    Purchase purchase = null;

    PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus( );
    
    switch( status )
    {
      case SUCCESSFUL:

        //  The purchase request was successful.
        response_code = IAPResponse.IAP_RESPONSE_CODE_OK;
        // Only a successful status builds a Purchase; every other status passes a null purchase.
        purchase = new Purchase( response );
        
        break;

      case ALREADY_ENTITLED:

        //  The customer is already entitled to the item.
        response_code = IAPResponse.IAP_RESPONSE_CODE_PURCHASE_ALREADY_ENTITLED;
        break;

      case FAILED:

        //  The purchase failed.
        response_code = IAPResponse.IAP_RESPONSE_CODE_PURCHASE_FAILED;
        break;

      case INVALID_SKU:

        //  This item is not available for this user.
        response_code = IAPResponse.IAP_RESPONSE_CODE_PURCHASE_INVALID_SKU;
        break;
    }
    
    Response nativeResponse = new IAPResponse( response_code );
    
    // A matching request id completes the caller's pending purchase. Any other response goes to
    // nativePurchaseResponse, which takes no handle and leaves the slot alone.
    if( response.getRequestId( ).equals( m_purchaseRequestId ) )
    {
      m_purchaseRequestId = "";
      long handle = releaseRequestHandle( );
      nativePurchaseFinished( nativeResponse, purchase, handle );
    }
    else
      nativePurchaseResponse( nativeResponse, purchase );
  }

  public void _onPurchaseUpdatesResponse( PurchaseUpdatesResponse response )
  {
    PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = response.getPurchaseUpdatesRequestStatus( );
    IAPResponse iap_response = null;
    ArrayList<Purchase> purchases = new ArrayList<Purchase>( );
    
    switch( status )
    {
      case FAILED:
        //  The purchase updates request failed.
        iap_response = new IAPResponse( IAPResponse.IAP_RESPONSE_CODE_PURCHASE_UPDATE_FAILED );
        break;

      case SUCCESSFUL:
      
        iap_response = new IAPResponse( IAPResponse.IAP_RESPONSE_CODE_OK );
        
        //prepare any returned purchases.
        purchases = createPurchasesFromReceipts( response );
        
        break;
    }
    
    // During the initial sync each purchase is sent on its own, with the status of the page it
    // came from.
    if( m_isIntialPurchasedProductSync )
    {
      //send notifications right away.
      for( Purchase purchase : purchases )
      {
        nativePurchaseResponse( iap_response, purchase );
      }
    }
    else
    {
      //otherwise accumulate them and we'll send them all together when the request is finished.
      m_purchasesToRestore.addAll( 0, purchases );
    }
    
    // More pages are requested from the returned offset, and the flag and handle stay set until
    // the last page.
    if( response.isMore( ) == true )
    {
      PurchasingManager.initiatePurchaseUpdatesRequest( response.getOffset( ) );
    }
    else
    {
      // The sync owns no caller handle, so its last page only clears the flag.
      if( m_isIntialPurchasedProductSync )
      {
        m_isIntialPurchasedProductSync = false;
      }
      else
      {
        // Pages are inserted at the front, so page one [A] followed by page two [B] gives [B, A].
        // A FAILED last page still sends the earlier pages, with the failure code.
        long handle = releaseRequestHandle( );
        Purchase[] purchasesToRestore = m_purchasesToRestore.toArray( new Purchase[m_purchasesToRestore.size( )] );
        m_purchasesToRestore.clear( );
        nativeGetPurchasesFinished( iap_response, purchasesToRestore, handle );
      }
    }
  }

  public void _onSdkAvailable( boolean isSandboxMode )
  {
    m_isSandbox = isSandboxMode;
  }
  
  @Override
  public void onActivityResume( )
  {
    // Every resume restarts the chain: user-id response, then a sync if the user changed.
    PurchasingManager.initiateGetUserIdRequest( );
  }
  
  /**
   * These static native methods are JNI entry points implemented in native code; every result
   * described above leaves Java through them.
   */
  public static native void nativeGetProductsFinished( Response response, Product[] products, long handle );
  public static native void nativePurchaseResponse( Response response, Purchase purchase );
  public static native void nativePurchaseFinished( Response response, Purchase purchase, long handle );
  public static native void nativeGetPurchasesFinished( Response response, Purchase[] purchases, long handle );
}
