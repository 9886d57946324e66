package com.alvador.ninjump;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.eltanix.bf_core.application.BFSEngineApplication;
import com.eltanix.bf_google_play.CheckGooglePlayServicesVersionActivity;
import com.eltanix.testing.AppTestCase;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the manifest's app under Robolectric as a user would, from the launcher
 * activity through each activity it starts to the game view, then touches it, pauses and resumes.
 * What native receives shows as the stand-in's "native:" lines.
 * Run: mvn test -Dtest=AppStart
 */
public class AppStart extends AppTestCase {

	@Test
	public void start() throws Exception {
		ActivityController<GameActivity> game = launchGame();
		// Gives the window focus, as the platform would once the game shows.
		game.windowFocusChanged(true);
		say("game view on screen: " + BFSEngineApplication.getEngine().getGameView());

		long now = SystemClock.uptimeMillis();
		// Down and up share the down time; the up is stamped 50 ms later, both at (100, 200).
		BFSEngineApplication.getEngine().getGameView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		BFSEngineApplication.getEngine().getGameView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		// Real time passes so work started on other threads can reach the main looper.
		runFor(200);
		say("touched, pausing");
		game.pause();
		say("paused, resuming");
		game.resume();
		runFor(200);
		say("done");
	}

	/** Starts the launcher activity and follows each activity started, up to the running game. */
	public static ActivityController<GameActivity> launchGame() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Each pass starts one activity and waits for the intent it starts next, until the game
		// activity is reached.
		while (true) {
			say("starting " + intent.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			if (type == GameActivity.class) {
				// The splash stays up for 3 s on a timer thread, then the game view comes.
				runFor(3500);
				@SuppressWarnings("unchecked")
				ActivityController<GameActivity> game = (ActivityController<GameActivity>) controller;
				return game;
			}
			// Cleared so the wait ends only on a new start; it polls every 100 ms and gives up
			// after 10 s.
			intent = null;
			for (long waited = 0; intent == null && waited < 10000; waited += 100) {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Only a dialog shown by the Play services check is cancelled; others are left as
				// they are.
				if (type == CheckGooglePlayServicesVersionActivity.class && dialog != null && dialog.isShowing()) {
					say("Play services dialog shown, cancelling it");
					dialog.cancel();
				}
				runFor(100);
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (intent == null) {
				throw new IllegalStateException(type.getName() + " started nothing");
			}
		}
	}

	/** Lets the given real time pass, running the main looper's work meanwhile. */
	public static void runFor(long millis) throws InterruptedException {
		// Wall-clock time, since timers on other threads run in real time; the looper's clock is
		// also moved on 20 ms each step.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private static void say(String line) {
		System.err.println("start: " + line);
	}
}
