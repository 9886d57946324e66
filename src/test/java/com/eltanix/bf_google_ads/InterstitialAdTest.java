/*
 * Checks InterstitialAd's show protocol. Each show(keys, values, timeout) must be answered to
 * native through nativeInterstitialStateChanged exactly once, whether the ad loads in time, loads
 * late, fails, meets a second show, or outlives its activity. states() parses those answers into
 * integers and clears the recorder, so each assertion sees only the calls made since the previous
 * one. SDK requests are read from the PublisherInterstitialAd log. A show's own key/value pairs
 * join the wrapper's targeting for that show's load only.
 */
package com.eltanix.bf_google_ads;

import android.os.Looper;

import com.alvador.ninjump.GameActivity;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import com.google.android.gms.ads.AdListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class InterstitialAdTest extends AppTestCase {
	/**
	 * Empty key and value arrays, for shows that add no targeting of their own.
	 */
	private static final String[] NONE = new String[0];

	@Test
	public void showPresentsWithTargetingThenCachesTheNext() {
		InterstitialAd ad = InterstitialAd.createInstance("inter-unit", true, true);
		ad.setTargetingParams(new String[] {"level"}, new String[] {"3"});
		Robolectric.buildActivity(GameActivity.class).setup();
		idle();
		ad.show(new String[] {"slot"}, new String[] {"end"}, 5f);
		idle();

		assertEquals(Arrays.asList(4, 0), states());
		// The load at setup carries only level=3. The show's load adds slot=end. The load after
		// presenting drops the show's pair again.
		assertEquals(Arrays.asList(
				"loadAd(inter-unit, PublisherAdRequest{extras=[{level=3}], childDirected=true})",
				"loadAd(inter-unit, PublisherAdRequest{extras=[{level=3, slot=end}], childDirected=true})",
				"show(inter-unit) loaded=true",
				"loadAd(inter-unit, PublisherAdRequest{extras=[{level=3}], childDirected=true})"), sdk());
	}

	@Test
	public void eachShowIsAnsweredOnceWhateverTheState() throws Exception {
		InterstitialAd ad = InterstitialAd.createInstance("inter-unit", false, false);
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();

		ad.show(NONE, NONE, 1f);           // loads within the timeout
		idle();
		assertEquals(Arrays.asList(4, 0), states());

		// A timeout of 0.05 is shorter than the 300 ms sleep, so the answer comes from the timeout
		// alone, as a single 3.
		ad.show(NONE, NONE, 0.05f);        // the load comes after the timeout: cached, not shown
		Thread.sleep(300);
		idle();
		assertEquals(Arrays.asList(3), states());

		ad.show(NONE, NONE, 1f);           // ready: presents, so a second show is refused
		// The second show arrives while the first is presenting, and its answer of 1 is recorded
		// before the first show's 4 and 0.
		ad.show(NONE, NONE, 1f);
		idle();
		assertEquals(Arrays.asList(1, 4, 0), states());

		ad.show(NONE, NONE, -1f);          // no timeout: times out at once and caches meanwhile
		Thread.sleep(300);
		idle();
		assertEquals(Arrays.asList(3), states());
		// A timeout of 0 while an ad is cached presents it at once, giving 4 then 0.
		ad.show(NONE, NONE, 0f);
		idle();
		assertEquals(Arrays.asList(4, 0), states());

		ad.show(NONE, NONE, 1f);           // the activity goes while waiting on the load
		// Destroying the activity while the load is pending answers the show with 2.
		game.pause().stop().destroy();
		idle();
		assertEquals(Arrays.asList(2), states());
	}

	@Test
	public void theTimeoutAndThePostedLoadWaitForTheAd() throws Exception {
		InterstitialAd ad = InterstitialAd.createInstance("inter-unit", false, false);
		Robolectric.buildActivity(GameActivity.class).setup();
		ad.show(NONE, NONE, 0.05f);
		// Meanwhile another thread is in one of the ad's synchronized methods.
		CountDownLatch held = new CountDownLatch(1);
		List<String> seen = new ArrayList<String>();
		Thread other = new Thread(() -> {
			synchronized (ad) {
				held.countDown();
				try { Thread.sleep(300); } catch (InterruptedException e) { }
				seen.addAll(sdk());
				seen.addAll(NativeCalls.named("InterstitialAd."));
			}
		});
		other.start();
		// Waits until the other thread holds the ad's monitor, so the idle below runs while the
		// lock is held.
		held.await();
		// The 300 ms hold outlasts the 0.05 timeout, so both the timeout and the posted load
		// contend for the lock during this idle.
		idle();
		other.join();
		idle();
		// Nothing may reach the SDK log or native while the lock is held.
		assertEquals(Arrays.asList(), seen);
		// Then the timeout or the ad, whichever takes the lock first, answers the show once.
		List<Integer> answer = states();
		assertTrue(answer.toString(), answer.equals(Arrays.asList(3)) || answer.equals(Arrays.asList(4, 0)));
	}

	@Test
	public void aRetriedLoadKeepsTheShowsTimeout() throws Exception {
		InterstitialAd ad = InterstitialAd.createInstance("inter-unit", false, true);
		Robolectric.buildActivity(GameActivity.class).setup();
		ad.show(new String[] {"slot"}, new String[] {"end"}, 0.05f);
		// Reaches the private listener by reflection to report a failed load the way the SDK
		// would.
		Field listener = InterstitialAd.class.getDeclaredField("m_adListener");
		listener.setAccessible(true);
		((AdListener) listener.get(ad)).onAdFailedToLoad(0); // as the SDK reports a failed load
		Thread.sleep(300);
		idle();
		// The answer still comes after the 300 ms sleep as 3, so the retried load is still bound
		// by the show's original 0.05 timeout.
		assertEquals(Arrays.asList(3), states());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The states native received since the last call, then forgets them. */
	private static List<Integer> states() {
		List<Integer> states = new ArrayList<Integer>();
		for (String line : NativeCalls.named("InterstitialAd.nativeInterstitialStateChanged(")) {
			// Strips every non-digit, so "InterstitialAd.nativeInterstitialStateChanged(4)" yields
			// 4. The method name contains no digits, so only the argument is left.
			states.add(Integer.parseInt(line.replaceAll("\\D", "")));
		}
		NativeCalls.clear();
		return states;
	}

	private static List<String> sdk() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PublisherInterstitialAd")) {
			lines.add(item.msg);
		}
		return lines;
	}
}
