package com.eltanix.bf_google_ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.LifecycleListener;
import com.eltanix.bf_core.application.LifecycleProvider;
import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_core.information.Information;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.List;

// BannerAd wraps the Google Ads SDK banner view and provides a simpler interface.
public class BannerAd
		extends LifecycleListener
{
	// Public
	//

	// Create instance
	// ---------------
	// Creates a Google Ad with specified orientation and position.
	// 'adUnitId' -> Google ad unit ID.
	// 'childTarget' -> Boolean flag indicating whether designated app target is child oriented.
	// 'position' -> Position of banner ad. 0 = top, 1 = bottom.
	// 'orientation' -> Orientation of banner ad. "portrait" or "landscape".
	static public BannerAd createInstance( String adUnitId, boolean childTarget, int position, String orientation )
	{
		// This stays null on every invalid input, so callers must check the result before using
		// it.
		BannerAd ad = null;
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		if ( position == POSITION_TOP )
		{
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		}
		else if ( position == POSITION_BOTTOM )
		{
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		}
		else
		{
			// Any position other than 0 or 1 aborts creation.
			BFSDebug.e( "Google Mobile Ads Banner: Unrecognized banner location '" + position + "'. Aborting creation of Google Ads banner wrapper." );
			return ad;
		}

		int int_orientation;
		// The comparison is exact and case-sensitive, and a null orientation throws.
		if ( orientation.equals( "portrait" ) )
		{
			int_orientation = ORIENTATION_PORTRAIT;
		}
		else if ( orientation.equals( "landscape" ) )
		{
			int_orientation = ORIENTATION_LANDSCAPE;
		}
		else
		{
			BFSDebug.e( "Google Mobile Ads Banner: Unknown orientation '" + orientation + "'. Aborting creation of Google Ads banner wrapper." );
			return ad;
		}

		ad = new BannerAd( adUnitId, layoutParams, int_orientation, childTarget, ApplicationContext.getLifecycleProvider() );
		return ad;
	}

	// Set targeting params
	// --------------------
	// Sets the targeting params used to build Google Ad requests.
	// 'keys' -> String array of parameter keys
	// 'values' -> String array of parameter values
	public synchronized void setTargetingParams( String[] keys, String[] values )
	{
		// Empty keys store null, which later makes createAdRequest skip the extras. refresh()
		// reloads the ad with the new params.
		m_targetingParams = Extras.createTargetingParamsEntries( keys, values );
		
		// Refresh the current ad request
		refresh();
	}

	// Show
	// ----
	// Show banner ad.
	public synchronized void show()
	{
		// Check current ad display state
		if ( State.PRESENTING != m_state )
		{
			m_state = State.PRESENTING;
			Handler mainHandler = ApplicationContext.getMainHandlerInstance();
			mainHandler.post(
				new Runnable()
				{
					public void run()
					{
						ViewGroup viewGroup = ApplicationContext.getMainViewGroup();

						// This locks the BannerAd, so destroy() cannot drop the banner meanwhile.
						synchronized (BannerAd.this)
						{
							// The banner can be null here if show() ran before onActivityCreate
							// (the state is still PRESENTING then), or after destroy; nothing is
							// added.
							if ( ( viewGroup != null ) && ( m_banner != null ) )
							{
								viewGroup.addView( m_banner, m_layoutParams );
								m_banner.resume();
							}
						}
					}
				}
				);
		}
		else
		{
			BFSDebug.e( "Google BannerAd: ad already shown. Aborting show request." );
		}
	}

	// Hide
	// ----
	// Hide banner ad.
	public synchronized void hide()
	{
		// Check whether current ad is even showing
		if( State.PRESENTING == m_state )
		{
			m_state = State.HIDDEN;
			Handler mainHandler = ApplicationContext.getMainHandlerInstance();
			mainHandler.post(
				new Runnable()
				{
					public void run()
					{
						synchronized ( BannerAd.this )
						{
							if( m_banner != null )
							{
								// The banner is paused only if it was actually attached. A hide
								// queued before show's add runs finds no parent and does nothing.
								ViewGroup parent = (ViewGroup)m_banner.getParent();
								if( parent != null )
								{
									parent.removeView( m_banner );
									m_banner.pause();
								}
							}
						}
					}
				}
				);
		}
		else
		{
			BFSDebug.e( "Google BannerAd: ad not shown. Aborting hide request." );
		}
	}

	// Refresh
	// -------
	// Kick off refresh of current ad request
	public void refresh()
	{
		Handler mainHandler = ApplicationContext.getMainHandlerInstance();
		mainHandler.post(
			new Runnable()
			{
				public void run()
				{
					synchronized ( BannerAd.this )
					{
						if ( m_banner != null )
						{
							PublisherAdRequest adRequest = createAdRequest();
							m_banner.loadAd( adRequest );
						}
					}
				}
			} );
	}

	// Destroy
	// -------
	// Destroys the Google Ad banner view and stops following the activity's lifecycle.
	public synchronized void destroy()
	{
		if ( m_banner != null )
		{
			m_banner.destroy();
			m_banner = null;
		}
		m_state = State.HIDDEN;
		ApplicationContext.getLifecycleProvider().removeLifecycleListener( this );
	}

	// Private
	//

	// Private constructor
	// -------------------
	// 'adUnitId' -> Google ad unit ID.
	// 'layoutParams' -> Positioning parameters.
	// 'orientation' -> Orientation of banner ad. See "ORIENTATION_PORTRAIT" and "ORIENTATION_LANDSCAPE".
	// 'childTarget' -> Boolean flag indicating whether designated app target is child oriented.
	// 'lifecycleProvider' -> App's central lifecycle handler. New instance of this wrapper object gets added to it.
	private BannerAd( String adUnitId, RelativeLayout.LayoutParams layoutParams, int orientation, boolean childTarget, LifecycleProvider lifecycleProvider )
	{
		m_adUnitId = adUnitId;
		m_orientation = orientation;
		m_layoutParams = layoutParams;
		m_targetsChildren = childTarget;
		lifecycleProvider.addLifecycleListener( this );
	}
	
	// 'onActivityCreate' handler
	@Override
	public synchronized void onActivityCreate()
	{
		// Create banner view for the specified ad unit id
		createGoogleBannerView();
		// RESUME_PRESENTING is set on destroy. Because it is not PRESENTING, show() proceeds and
		// re-adds the new banner to the new activity.
		if ( State.RESUME_PRESENTING == m_state )
		{
			show();
		}
	}

	// 'onActivityPause' handler
	@Override
	public synchronized void onActivityPause()
	{
		if ( State.PRESENTING == m_state )
		{
			// This assumes the banner exists while PRESENTING. If show() was called before
			// onActivityCreate, this throws a NullPointerException.
			m_banner.pause();
		}
	}

	// 'onActivityResume' handler
	@Override
	public synchronized void onActivityResume()
	{
		if ( State.PRESENTING == m_state )
		{
			m_banner.resume();
		}
	}

	// 'onActivityDestroy' handler
	@Override
	public synchronized void onActivityDestroy()
	{
		if ( m_banner != null )
		{
			m_banner.destroy();
			m_banner = null;
		}

		// This runs after the banner is destroyed, so the next onActivityCreate recreates the view
		// and shows it again.
		if ( State.PRESENTING == m_state )
		{
			// Resume "presenting" state when new instance of activity gets created
			m_state = State.RESUME_PRESENTING;
		}
	}

	// Create google banner view
	// -------------------------
	private void createGoogleBannerView()
	{
		if ( m_banner == null )
		{
			Activity activity = ApplicationContext.getMainActivityInstance();
			m_banner = new PublisherAdView( activity );

			// Sizing depends on whether target device is phone or tablet.
			boolean isTablet = Information.isTabletDevice();
			if ( m_orientation == ORIENTATION_PORTRAIT )
			{
				if ( isTablet )
				{
					// On tablets in portrait, two sizes are offered. A phone in portrait gets the
					// 320x50 size.
					m_banner.setAdSizes( new AdSize( 768, 100 ), new AdSize( 728, 90 ) );
				}
				else
				{
					m_banner.setAdSizes( new AdSize(320, 50 ) );
				}
			}
			else
			{
				// Landscape sizing
				if ( isTablet )
				{
					m_banner.setAdSizes( new AdSize(1024, 66) );
				}
				else
				{
					m_banner.setAdSizes( new AdSize(480, 32) );
				}
				
				// In landscape, this second setAdSizes call replaces the size chosen just above,
				// so landscape always requests AdSize.BANNER.
				m_banner.setAdSizes( AdSize.BANNER );
			}

			// Set ad id
			m_banner.setAdUnitId( m_adUnitId );
			// The first load happens at creation, using whatever targeting params are set at that
			// moment.
			PublisherAdRequest adRequest = createAdRequest();
			m_banner.loadAd( adRequest );
			
			// Transparent background behind the banner
			m_banner.setBackgroundColor( Color.TRANSPARENT );
		}
	}

	// Create a new ad request
	// -----------------------
	// Creates and returns a Google Ad request object. App targeting parameters get added to request by this method.
	private PublisherAdRequest createAdRequest()
	{
		// Create "ad request" object
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
		if ( m_targetingParams != null )
		{
			AdMobExtras extras = Extras.createExtras( m_targetingParams );
			builder.addNetworkExtras( extras );
		}

		// Set Google's "child directed treatment" flag.
		builder.tagForChildDirectedTreatment( m_targetsChildren );

		return builder.build();
	}

	// Private members
	//

	// Banner orientation
	private static final int ORIENTATION_PORTRAIT = 1;
	private static final int ORIENTATION_LANDSCAPE = 2;
	
	// Banner positioning
	private static final int POSITION_TOP = 0;
	private static final int POSITION_BOTTOM = 1;
	
	// Possible ad states.
	private enum State
	{
		/**
		 * PRESENTING means show was requested; it does not confirm that the view was added.
		 */
		PRESENTING,				// Ad currently shown
		RESUME_PRESENTING,		// Needs to be "shown" again when new activity gets created
		HIDDEN					// Not present (or loaded yet)
	}

	// Ad unit ID
	private String m_adUnitId = "";
	
	// Flag denoting whether design target is aimed at children.
	private boolean m_targetsChildren;
	
	// Banner orientation
	private int m_orientation = 0;
	
	// Ad state
	private State m_state = State.HIDDEN;
	
	// Banner ad instance
	private PublisherAdView m_banner = null;
	
	// View params
	private RelativeLayout.LayoutParams m_layoutParams = null;
	
	// Array of Google targeting parameters
	private List<Extras.TargetingParamsEntry> m_targetingParams = null;
}
