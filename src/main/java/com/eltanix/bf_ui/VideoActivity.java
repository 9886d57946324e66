/*
 * Full-screen activity that plays the video whose URI string arrives in the EXTRA_VIDEO_URI extra.
 * It finishes when playback completes or the screen is tapped; a plain View laid over the
 * VideoView takes the taps.
 */
package com.eltanix.bf_ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class VideoActivity extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener
{
	public static final String EXTRA_VIDEO_URI = "__EXTRA_VIDEO_URI";
	
	private VideoView m_video = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		RelativeLayout layout = new RelativeLayout(this);
		
		m_video = new VideoView(this);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		layout.addView(m_video, layoutParams);
		
		// Add on top of the video to capture all touch inputs and dismiss
		View view = new View(this);
		
		view.setOnClickListener(this);
		
		// Added after the VideoView, so it sits on top and receives every click.
		layout.addView(view, layoutParams);
		
		this.setContentView(layout, layoutParams);
		
		String uri = getIntent().getStringExtra(EXTRA_VIDEO_URI);
		// The extra is required, since Uri.parse throws on a null string.
		m_video.setVideoURI(Uri.parse(uri));
        
		m_video.setOnCompletionListener(this);
		
        m_video.start();
	}
	
	/**
	 * Both exit paths end here, and finishing hands a result back to the activity that started
	 * this one with startActivityForResult, as VideoPlayer does.
	 */
	private void stopEverything()
	{
		if (m_video != null)
		{
			m_video.stopPlayback();
		}

		this.finish();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		stopEverything();
	}

	@Override
	public void onClick(View v)
	{
		stopEverything();
	}
}
