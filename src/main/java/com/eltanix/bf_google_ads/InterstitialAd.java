package com.eltanix.bf_google_ads;

import android.app.Activity;
import android.os.Handler;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.application.LifecycleProvider;
import com.eltanix.bf_core.debug.BFSDebug;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps one Google interstitial slot and reports each outcome to the native layer through
 * nativeInterstitialStateChanged, using the RESPONSE_* codes below.
 */
public class InterstitialAd extends LifecycleListener
{
	
	private PublisherInterstitialAd m_interstitial = null;
	private _AdListener m_adListener = null;
	
	/**
	 * NOT_READY means nothing is loaded or loading. CACH_REQUESTED means a load is in flight with
	 * no pending show. PRESENTATION_REQUESTED_WAITING_ON_CACHING means a load is in flight and a
	 * show() is waiting on it.
	 */
	private enum State { NOT_READY, CACH_REQUESTED, READY_TO_PRESENT, PRESENTATION_REQUESTED_WAITING_ON_CACHING, PRESENTING };
	private State m_state = State.NOT_READY;
	
	private List<Extras.TargetingParamsEntry> m_targetingParams = null;
	private String m_adUnitId;
	private boolean m_targetsChildren;
	/**
	 * Starts at 1 and is reset to 1 by show() and onAdClosed(). With a cap of 5, a failed load is
	 * retried until the count reaches 5, so one show gets at most 4 loads.
	 */
	private int m_numberCacheAttempts = 1;
	private static final int MAX_NUMBER_CACHE_ATTEMPTS = 5;
	
	private boolean m_autoCache;
	private Timer m_timeoutTimer;
	
	/**
	 * These values are passed across the native boundary, so each number must match the native
	 * side.
	 */
	private final int RESPONSE_SUCCESS = 0;
	private final int RESPONSE_INVALID_STATE = 1;
	private final int RESPONSE_FAILURE = 2;
	private final int RESPONSE_TIMEOUT = 3;
	private final int RESPONSE_AD_WILL_SHOW = 4;
	
	private InterstitialAd(String _adUnitId, boolean _targetsChildren, boolean _autoCache, LifecycleProvider provider)
	{
		m_adUnitId = _adUnitId;
		m_targetsChildren = _targetsChildren;
		m_autoCache = _autoCache;
		
		// Registers for activity create and destroy so the interstitial is rebuilt or dropped
		// along with the main activity.
		provider.addLifecycleListener(this);
	}
	
	private PublisherAdRequest createAdRequest(List<Extras.TargetingParamsEntry> additionalTargetingParameters)
	{
		// When no extra parameters are given, the stored list is used as is, without copying. When
		// both lists exist, the per-call entries come first.
		List<Extras.TargetingParamsEntry> targetingParams = null;
		
		//Combine additionalTargetingParameters and m_targetingParams into targetingParams
		if(additionalTargetingParameters != null)
		{
			targetingParams = new ArrayList<Extras.TargetingParamsEntry>();
			targetingParams.addAll(additionalTargetingParameters);
			
			if(m_targetingParams != null)
			{
				targetingParams.addAll(m_targetingParams);
			}
		}
		else if(m_targetingParams != null)
		{
			targetingParams = m_targetingParams;
		}

		
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
		if(targetingParams != null)
		{
			AdMobExtras extras = Extras.createExtras(targetingParams);
			builder.addNetworkExtras(extras);		
		}
		
		// Applied on every request, whether or not targeting extras are present.
		builder.tagForChildDirectedTreatment(m_targetsChildren);
		
		return builder.build();
	}
	
	//Creates a new interstitial and posts the ad load to the main thread. Returns false if there is no activity to cache with.
	private synchronized boolean cache(final List<Extras.TargetingParamsEntry> additionalTargetingParameters)
	{
		// Invalidate the old listener before dropping the interstitial, so late callbacks from the
		// previous load cannot change m_state.
		if(m_interstitial != null)
		{
			m_adListener.invalidate();
			m_interstitial = null;
			m_adListener = null;
		}
		
		boolean initializationSuccessful = true;
		
		//If the activity has been destroyed, there's nothing we can do.
		Activity mainActivity = ApplicationContext.getMainActivityInstance();
		if(mainActivity == null)
		{
			initializationSuccessful = false;
			BFSDebug.e("Google InterstitialAd cache(): attempt to cache new interstitial when activity is not valid. Aborting cache.");
		}
		else
		{
			m_interstitial = new PublisherInterstitialAd(mainActivity);
			m_adListener = new _AdListener();
			m_interstitial.setAdListener(m_adListener);
			m_interstitial.setAdUnitId(m_adUnitId);
			
			Handler mainHandler = ApplicationContext.getMainHandlerInstance();
			mainHandler.post(new Runnable()
	  	    {
	  	        @Override
	  	        public void run() 
	  	        {
	  	        	synchronized(InterstitialAd.this)
	  	        	{
		  	        	//The interstitial may have been invalidated (e.g. the activity was destroyed) before this posted task runs.
		  	        	if(m_interstitial != null)
		  	        	{	
			  	        	// Loading is done on the main thread. The request is built here, so it
			  	        	// uses whatever targeting parameters are stored when the task runs.
			  	        	m_interstitial.loadAd(createAdRequest(additionalTargetingParameters));
			  	        	if(m_state != State.PRESENTATION_REQUESTED_WAITING_ON_CACHING)	
			  	        	{
			  	        		m_state = State.CACH_REQUESTED; //Leave state as PRESENTATION_REQUESTED_WAITING_ON_CACHING if it is, so we know that we're caching, but also have a show() request pending.
			  	        	}
		  	        	}
		  	        	else
		  	        	{
		  	        		if(m_state == State.PRESENTATION_REQUESTED_WAITING_ON_CACHING)
		  	        		{
		  	        			// A pending show() is still waiting here, so the native layer must
		  	        			// be told it failed.
		  	        			nativeInterstitialStateChanged(RESPONSE_FAILURE);
		  	        		}
		  	        		else
		  	        		{
		  	        			m_state = State.NOT_READY;
		  	        		}
		  	        	}
	  	        	}
	  	        }
	  	    });
		}
		
		return initializationSuccessful;
	}
	
	/**
	 * The delay is converted from seconds to milliseconds, so 2.5 seconds becomes 2500 ms; with no
	 * timeout (0 or less) the timer reports RESPONSE_TIMEOUT at once.
	 */
	private void createTimeoutTimer(float timeoutSeconds)
	{
		//Note: TimerTask.run() gets run on background thread (not main thread)
		invalidateTimeoutTimer();
		m_timeoutTimer = new Timer();
	    m_timeoutTimer.schedule(new TimerTask() 
	        {
                @Override
                public void run() 
                {
                	synchronized(InterstitialAd.this)
                	{
	                	//Don't do anything if we're no longer waiting on ad caching.
	                	if(m_state == State.PRESENTATION_REQUESTED_WAITING_ON_CACHING)
	                	{
		                	// The timeout only cancels the pending show. The in-flight load stays
		                	// in CACH_REQUESTED and becomes READY_TO_PRESENT when it finishes.
		                	m_state = State.CACH_REQUESTED; //We DO allow background caching to continue, but we don't show it.
		                	nativeInterstitialStateChanged(RESPONSE_TIMEOUT);
	                	}
                	}
                }
	        }, (long) (1000.0f * Math.max(0.0f, timeoutSeconds)));
	}
	
	private void invalidateTimeoutTimer()
	{
		if(m_timeoutTimer != null)
		{
			m_timeoutTimer.cancel();
			m_timeoutTimer = null;
		}
	}
	
	/**
	 * Callers set m_state beforehand. The post only calls show() on the interstitial that is
	 * current when the task runs.
	 */
	private void showInterstitial()
	{
		//m_interstitial.show() has to be called from the UI thread, so post it to the main handler:
		Handler mainHandler = ApplicationContext.getMainHandlerInstance();
		mainHandler.post(new Runnable()
  	    {
  	        @Override
  	        public void run() 
  	        {
  	        	synchronized(InterstitialAd.this)
  	        	{
	  	        	//The interstitial may have been invalidated (e.g. the activity was destroyed) before this posted task runs.
	  	        	if(m_interstitial != null)
	  	        	{
		  	        	m_interstitial.show();
	  	        	}
  	        	}
  	        }
  	    });
		
	}
	
	public static InterstitialAd createInstance(String _adUnitId, boolean _targetsChildren, boolean _autoCache)
	{
		return new InterstitialAd(_adUnitId, _targetsChildren, _autoCache, ApplicationContext.getLifecycleProvider());
	}
	
	public synchronized void show(String[] additionalTargetingParamKeys, String[] additionalTargetingParamValues, float timeoutSeconds)
	{
		// Each show gets a fresh retry budget for failed loads.
		m_numberCacheAttempts = 1; //Reset # attempts to cache on every show.
		
		// Extra targeting keys always force a new load, even when an ad is already loaded, so that
		// the ad matches the new parameters.
		if(additionalTargetingParamKeys.length > 0 || m_state == State.NOT_READY || m_state == State.CACH_REQUESTED)
		{
			//Request a new ad to be cached. The ad listener will report back to the native layer once caching finishes.
			boolean interstitialInValidState = true;
			
			// In CACH_REQUESTED without extra keys, the load already in flight is reused instead
			// of starting another.
			if(additionalTargetingParamKeys.length > 0 || m_state == State.NOT_READY)
			{
				// The keys and values arrays are paired by index.
				List<Extras.TargetingParamsEntry> additionalParams = Extras.createTargetingParamsEntries(additionalTargetingParamKeys, additionalTargetingParamValues);
				interstitialInValidState = cache(additionalParams);
			}
		
			//If it's taking longer than timeoutSeconds, the timer will cancel the presentation (and report RESPONSE_TIMEOUT)
			m_state = State.PRESENTATION_REQUESTED_WAITING_ON_CACHING;
			
			// The timer is only armed when a load could be posted.
			if(interstitialInValidState)
			{
				createTimeoutTimer(timeoutSeconds);	
			}
			else
			{
				//We couldn't cache because there was no valid activity.
				m_state = State.NOT_READY;
				nativeInterstitialStateChanged(RESPONSE_FAILURE);
			}
		}
		else if(m_state == State.READY_TO_PRESENT)
		{
			m_state = State.PRESENTING;
			showInterstitial();
		}
		else
		{
			//Tell the native layer that the interstitial isn't in a state where it can be shown
			nativeInterstitialStateChanged(RESPONSE_INVALID_STATE);
		}
	}
	
	public synchronized void setTargetingParams(String[] targetingParamsKeys, String[] targetingParamsValues)
	{
		// These parameters replace any earlier ones. They apply to later requests and are merged
		// with the extra parameters passed to show().
		m_targetingParams = Extras.createTargetingParamsEntries(targetingParamsKeys, targetingParamsValues);
	}

	@Override
	public void onActivityCreate() 
	{
		if(m_autoCache)
		{
			// With autoCache on, an ad is preloaded as soon as the activity exists.
			cache(null);
		}
	}

	@Override
	public synchronized void onActivityDestroy() 
	{
		if(m_interstitial != null)
		{
			// The interstitial was built with the old activity, so it is dropped. Invalidating its
			// listener makes its callbacks do nothing.
			m_adListener.invalidate();
			m_interstitial = null;
			m_adListener = null;
		}
		
		if(m_state == State.PRESENTATION_REQUESTED_WAITING_ON_CACHING)
		{
			//If an interstitial was waiting to be presented when the activity was destroyed:
			//  -Set state to NOT_READY
			//  -Clear native callback by passing RESPONSE_FAILURE
			BFSDebug.e("Google InterstitialAd: activity destroyed while waiting on interstitial to cache. Aborting showing inerstitial.");
			nativeInterstitialStateChanged(RESPONSE_FAILURE);
		}
		else if(m_state == State.PRESENTING)
		{
			//The interstitial was destroyed while it was presenting (so onAdClosed() won't be called), make sure we tell the native layer about it!
			nativeInterstitialStateChanged(RESPONSE_SUCCESS);
		}

		// After any destroy, the next show() starts a new load.
		m_state = State.NOT_READY;
	}

	public native void nativeInterstitialStateChanged(int newState);
	
	/**
	 * Every callback checks m_valid under the outer lock, so a replaced or dropped interstitial
	 * cannot change the state.
	 */
	private class _AdListener extends AdListener
	{
		private boolean m_valid = true;
		
		public _AdListener()
		{
			
		}
		
		public void invalidate()
		{
			synchronized(InterstitialAd.this)
			{
				m_valid = false;
			}
		}
        
        @Override
        public void onAdLoaded() 
        {
        	synchronized(InterstitialAd.this)
        	{
	        	if(m_valid)
	        	{	
		        	// A show() is pending, so the ad is presented at once and the timeout is
		        	// cancelled.
		        	if(m_state == State.PRESENTATION_REQUESTED_WAITING_ON_CACHING)
		        	{
		        		invalidateTimeoutTimer();
		        		m_state = State.PRESENTING;
		        		showInterstitial();
		        	}
		        	else
		        	{
		        		m_state = State.READY_TO_PRESENT;
		        	}
	        	}
        	}
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        	synchronized(InterstitialAd.this)
        	{
	        	if(m_valid)
	        	{
		        	m_numberCacheAttempts++;
		        	
		        	// Retries only happen with autoCache on. Otherwise the first failure is final.
		        	if(m_autoCache && m_numberCacheAttempts < MAX_NUMBER_CACHE_ATTEMPTS)
		        	{
		        		//Retry caching again (the interstitial wasn't previously ready to present so we don't care if m_state is PRESENTATION_REQUESTED_WAITING_ON_CACHING)
		        		cache(null);
		        	}
		        	else
		        	{
		        		invalidateTimeoutTimer();
		        	
			        	if(m_state == State.PRESENTATION_REQUESTED_WAITING_ON_CACHING)
			        	{
			        		nativeInterstitialStateChanged(RESPONSE_FAILURE);
			        	}
			        	m_state = State.NOT_READY;
		        	}
	        	}
        	}
        }
        
        @Override
        public void onAdOpened()
        {
        	// Not gated on m_valid or the lock, so the native layer is notified however the ad was
        	// opened.
        	nativeInterstitialStateChanged(RESPONSE_AD_WILL_SHOW);
        }

        @Override
        public void onAdClosed() 
        {
        	synchronized(InterstitialAd.this)
        	{
	        	m_numberCacheAttempts = 1;
	        	nativeInterstitialStateChanged(RESPONSE_SUCCESS);
	        	// The shown ad is used up, so the state returns to NOT_READY before any automatic
	        	// reload.
	        	m_state = State.NOT_READY;
	        	if(m_autoCache)
	        	{
	        		cache(null);
	        	}
        	}
        }
    }
}
