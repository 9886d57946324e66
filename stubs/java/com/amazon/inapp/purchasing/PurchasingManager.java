// Stand-in for Amazon IAP v1's PurchasingManager. No Amazon Appstore is on this device: it is a
// sandbox that answers unpaid, through the registered observer on the main thread, each request
// with its request id: purchase FAILED, item data lists every asked SKU as unavailable, purchase
// updates SUCCESSFUL with no receipts, user id SUCCESSFUL for STANDIN_USER. A test's own call,
// answerNext, hands the observer another answer instead.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public final class PurchasingManager
{
	public static final String STANDIN_USER = "standin-user";

	private static PurchasingObserver s_observer;
	private static final LinkedList<Object> s_nextAnswers = new LinkedList<Object>();
	private static int s_requests = 0;

	private PurchasingManager() {}

	public static synchronized void registerObserver( final PurchasingObserver observer )
	{
		s_observer = observer;
		post( new Runnable() { public void run() { observer.onSdkAvailable( true ); } } );
	}

	/**
	 * A test's own call: the next request answered by a response of this class gets this response
	 * (its request id becomes the one the request returns) instead of the stand-in's own answer.
	 */
	public static synchronized void answerNext( Object response )
	{
		s_nextAnswers.add( response );
	}

	public static synchronized String initiateGetUserIdRequest()
	{
		final PurchasingObserver o = s_observer;
		final GetUserIdResponse answer = take( GetUserIdResponse.class );
		final GetUserIdResponse r = ( answer != null ) ? answer
				: new GetUserIdResponse( newRequestId(), GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, STANDIN_USER );
		deliver( o, new Runnable() { public void run() { o.onGetUserIdResponse( r ); } } );
		return r.getRequestId();
	}

	public static synchronized String initiateItemDataRequest( Set<String> skus )
	{
		final PurchasingObserver o = s_observer;
		final ItemDataResponse answer = take( ItemDataResponse.class );
		final ItemDataResponse r = ( answer != null ) ? answer
				: new ItemDataResponse( newRequestId(), new HashSet<String>( skus ),
						skus.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
								: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
						new HashMap<String, Item>() );
		deliver( o, new Runnable() { public void run() { o.onItemDataResponse( r ); } } );
		return r.getRequestId();
	}

	public static synchronized String initiatePurchaseRequest( String sku )
	{
		final PurchasingObserver o = s_observer;
		final PurchaseResponse answer = take( PurchaseResponse.class );
		final PurchaseResponse r = ( answer != null ) ? answer
				: new PurchaseResponse( newRequestId(), STANDIN_USER, PurchaseResponse.PurchaseRequestStatus.FAILED, null );
		deliver( o, new Runnable() { public void run() { o.onPurchaseResponse( r ); } } );
		return r.getRequestId();
	}

	public static synchronized String initiatePurchaseUpdatesRequest( Offset offset )
	{
		final PurchasingObserver o = s_observer;
		final PurchaseUpdatesResponse answer = take( PurchaseUpdatesResponse.class );
		final PurchaseUpdatesResponse r = ( answer != null ) ? answer
				: new PurchaseUpdatesResponse( newRequestId(), STANDIN_USER, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						Collections.<Receipt>emptySet(), offset, false );
		deliver( o, new Runnable() { public void run() { o.onPurchaseUpdatesResponse( r ); } } );
		return r.getRequestId();
	}

	private static String newRequestId()
	{
		return "standin-request-" + ( ++s_requests );
	}

	@SuppressWarnings( "unchecked" )
	private static <T> T take( Class<T> type )
	{
		for( Iterator<Object> it = s_nextAnswers.iterator(); it.hasNext(); )
		{
			Object o = it.next();
			if( type.isInstance( o ) )
			{
				it.remove();
				return (T) o;
			}
		}
		return null;
	}

	// With no observer registered the answer is dropped, as the SDK has no one to tell.
	private static void deliver( PurchasingObserver observer, Runnable answer )
	{
		if( observer != null )
		{
			post( answer );
		}
	}

	private static void post( Runnable r )
	{
		new Handler( Looper.getMainLooper() ).post( r );
	}
}
