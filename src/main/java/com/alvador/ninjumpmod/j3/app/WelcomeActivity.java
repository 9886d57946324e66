package com.alvador.ninjumpmod.j3.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.alvador.ninjumpmod.j3.view.CountDownView;

/**
 * Shows the countdown badge; CountDownView starts the PSTART activity and finishes this one.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tests find the countdown as this layout's first child, so nothing may be added to
		// the layout before it.
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		CountDownView.add2Layout(this, layout);
	}
}
