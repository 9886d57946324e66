package com.eltanix.bf_fuse;

import android.app.Activity;
import android.os.Handler;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.debug.BFSDebug;
import com.fusepowered.FuseError;
import com.fusepowered.FuseSDK;
import com.fusepowered.FuseSDKListener;
import com.fusepowered.IAPOfferInfo;
import com.fusepowered.RewardedInfo;
import com.fusepowered.VGOfferInfo;
import com.fusepowered.util.Player;

import java.util.ArrayList;

/**
 * This wraps the Fuse SDK for native code. Each show or preload request stores one callback
 * handle, and an SDK callback later answers it through a native method. A second request of the
 * same kind issued before the first is answered overwrites the stored handle.
 */
public class Fuse
		extends LifecycleListener
		implements FuseSDKListener
{
	// Constructor
	//

	// 'apiKey' -> API key.
	public Fuse( String apiKey )
	{
		// This registers for lifecycle events before the session starts, so pause, resume and
		// destroy are forwarded to FuseSDK from construction on.
		ApplicationContext.getLifecycleProvider().addLifecycleListener( this );
		
		Activity mainActivity = ApplicationContext.getMainActivityInstance();
		FuseSDK.startSession( apiKey, mainActivity, this, null );
	}

	// Public
	//

	public static final int JavaResult_Success = 0;
	/**
	 * These result codes are passed to the native callbacks, so their values must match what
	 * native code expects.
	 */
	public static final int JavaResult_Failed = 1;
	public static final int JavaResult_Cancelled = 2;

	// Request display of a rewarded ad for the specified zone ID.
	public void showIncentivizedVideoAd( final long callbackHandle, final String zoneID )
	{
		// The handle is stored on the calling thread, but the ad is requested later on the main
		// thread. adWillClose or adFailedToDisplay answer and use this handle.
		m_showAdHandle   = callbackHandle;
		Handler mainHandler = ApplicationContext.getMainHandlerInstance();
		mainHandler.post(
			new Runnable()
			{
				public void run()
				{
					FuseSDK.showAdForZoneID( zoneID, null );
				};
			}
			);
	}

	public boolean checkForAvailableAds( String zoneID )
	{
		return FuseSDK.isAdAvailableForZoneID( zoneID );
	}

	// Preload an ad for the specified zone ID.
	public void preloadAd( final long callbackHandle, final String zoneID )
	{
		// The handle is answered and then cleared by adAvailabilityResponse, the callback for
		// preloadAdForZoneID.
		m_preloadHandle  = callbackHandle;
		Handler mainHandler = ApplicationContext.getMainHandlerInstance();
		mainHandler.post(
			new Runnable()
			{
				public void run()
				{
					FuseSDK.preloadAdForZoneID( zoneID );
				};
			}
			);
	}

	// FuseSDKListener overrides
	//

	// Events fired whenever the initial session is started.
	public void sessionStartReceived()
	{
		BFSDebug.i( "Fuse: Session started." );
	}

	// Events fired whenever the session receives an error.
	public void sessionLoginError( FuseError error )
	{
		BFSDebug.i( "Fuse: Session start FAILED with error: " + error.errorCode );
	}

	// This is the callback from a preloadAdForZoneID call.
	public void adAvailabilityResponse( boolean available, int error )
	{
		if( m_preloadHandle != INVALID_CALLBACK_HANDLE )
		{
			// Only error 0 passes 'available' through; any other error reports Failed with false.
			if( error == 0 )
			{
				nativeBoolCallback( m_preloadHandle, JavaResult_Success, available );
			}
			else
			{
				nativeBoolCallback( m_preloadHandle, JavaResult_Failed, false );
			}
		}

		// This is cleared even when no request was pending, so a late duplicate response is
		// ignored.
		m_preloadHandle = INVALID_CALLBACK_HANDLE;
	}

	// This is invoked when the ad view is about to go away.
	public void adWillClose()
	{
		if( m_showAdHandle != INVALID_CALLBACK_HANDLE )
		{
			// m_adFinished is set only by rewardedAdCompleteWithObject. Closing the ad without
			// that callback reports Cancelled with a zero reward.
			if( m_adFinished )
			{
				nativeFloatCallback( m_showAdHandle, JavaResult_Success, m_reward );
			}
			else
			{
				nativeFloatCallback( m_showAdHandle, JavaResult_Cancelled, 0.0f );
			}
		}

		// Resetting here keeps a reward from one ad from leaking into the next show request.
		m_adFinished   = false;
		m_reward       = 0.0f;
		m_showAdHandle = INVALID_CALLBACK_HANDLE;
	}

	// This is the callback used to let the you know an ad was completed along with the reward information for that ad. 
	public void rewardedAdCompleteWithObject( RewardedInfo rewardInfo )
	{
		if( rewardInfo != null )
		{
			m_reward = rewardInfo.rewardAmount;
		}
		else
		{
			// A completion with no reward info still counts as finished, with a reward of 0.
			m_reward = 0.0f;
		}

		m_adFinished = true;
	}

	// Reports a failed display back to native code as cancelled.
	public void adFailedToDisplay()
	{
		// Like adWillClose, this answers only a pending show and then clears its handle.
		if( m_showAdHandle != INVALID_CALLBACK_HANDLE )
		{
			nativeFloatCallback( m_showAdHandle, JavaResult_Cancelled, 0.0f );
		}
		m_showAdHandle = INVALID_CALLBACK_HANDLE;
	}

	// UNIMPLEMENTED CALLBACKS
	// The remaining callbacks are not used by this wrapper; each one only logs that it was received.
	public void gameConfigurationReceived()
	{
		BFSDebug.i( "Fuse.gameConfigurationReceived - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void accountLoginComplete( int _type, String _accountId )
	{
		BFSDebug.i( "Fuse.accountLoginComplete - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void notificationAction( String _action )
	{
		BFSDebug.i( "Fuse.notificationAction - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void purchaseVerification( int _verified, String _transaction_id, String _originalTransactionID )
	{
		BFSDebug.i( "Fuse.purchaseVerification - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void IAPOfferAcceptedWithObject( IAPOfferInfo _offer )
	{
		BFSDebug.i( "Fuse.IAPOfferAcceptedWithObject - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void virtualGoodsOfferAcceptedWithObject( VGOfferInfo _offer )
	{
		BFSDebug.i( "Fuse.virtualGoodsOfferAcceptedWithObject - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void timeUpdated( int _timestamp )
	{
		BFSDebug.i( "Fuse.timeUpdated - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void friendsListError( FuseError _error )
	{
		BFSDebug.i( "Fuse.friendsListError - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void friendsListUpdated( ArrayList<Player> _friends )
	{
		BFSDebug.i( "Fuse.friendsListUpdated - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void friendsMigrated( String _s, FuseError _error )
	{
		BFSDebug.i( "Fuse.friendsMigrated - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void friendRejected( String _s, FuseError _error )
	{
		BFSDebug.i( "Fuse.friendRejected - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void friendAccepted( String _s, FuseError _error )
	{
		BFSDebug.i( "Fuse.friendAccepted - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void friendAdded( String _s, FuseError _error )
	{
		BFSDebug.i( "Fuse.friendAdded - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void friendRemoved( String _s, FuseError _error )
	{
		BFSDebug.i( "Fuse.friendRemoved - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void notificationWillClose()
	{
		BFSDebug.i( "Fuse.notificationWillClose - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void accountLoginError( String _s, FuseError _error )
	{
		BFSDebug.i( "Fuse.accountLoginError - INTENTIONALLY UNIMPLEMENTED" );
	}

	public void didRecieveGCMRegistrationToken( String _s )
	{
		BFSDebug.i( "Fuse.didRecieveGCMRegistrationToken - INTENTIONALLY UNIMPLEMENTED" );
	}

	// LifecycleListener overrides
	//

	@Override
	public void onActivityPause()
	{
		// The session is paused before the base class handles the pause and resumed after it, so
		// the SDK call always sits inside the base class handling.
		FuseSDK.pauseSession();
		
		super.onActivityPause();
	}

	@Override
	public void onActivityResume()
	{
		super.onActivityResume();
		
		Activity mainActivity = ApplicationContext.getMainActivityInstance();
		FuseSDK.resumeSession( mainActivity );
	}

	@Override
	public void onActivityDestroy()
	{
		FuseSDK.endSession();
		
		super.onActivityDestroy();
	}

	// Private
	//

	// Handle to callback routine for interstitial ad request. Set to INVALID_CALLBACK_HANDLE when done.
	private long m_showAdHandle = INVALID_CALLBACK_HANDLE;

	// Handle to callback routine for preload ad request. Set to INVALID_CALLBACK_HANDLE when done.
	private long m_preloadHandle = INVALID_CALLBACK_HANDLE;

	// Tracks whether an ad displayed and went to completion or was closed early. Needed to differentiate between actually completed vs closed.
	private boolean m_adFinished = false;

	// If there was a reward given, we set it here and pass it along on close.
	private float m_reward = 0.0f;

	// Invalid callback handle value.
	private static final long INVALID_CALLBACK_HANDLE = -1;

	// Pass back boolean result for async request initiated from Java layer.
	private static native void nativeBoolCallback( long callbackHandle, int javaResult, boolean value );

	// Pass back float result for async request initiated from Java layer.
	private static native void nativeFloatCallback( long callbackHandle, int javaResult, float value );
}
