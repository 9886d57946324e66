/*
 * Exercises the Fuse wrapper on a GameActivity built by Robolectric and checks two records: the
 * native callbacks it makes, which NativeCalls reads by prefix, and the SDK calls it logs under
 * the FuseSDK tag. Each preload or show carries a request id, and that id comes back as the first
 * argument of its callback, so each answer can be matched to its request. The activity's lifecycle
 * drives the SDK session: the wrapper starts it, and pause, resume and destroy move it.
 */
package com.eltanix.bf_fuse;

import android.os.Looper;

import com.alvador.ninjump.GameActivity;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;
import com.fusepowered.RewardedInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FuseTest extends AppTestCase {

	@Test
	public void rewardedVideoAnswersNativeAndTheSessionFollowsTheActivity() {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		Fuse fuse = new Fuse("fuse-key");
		assertTrue(fuse.checkForAvailableAds("zone-a"));
		fuse.preloadAd(11, "zone-a");
		// Runs the work posted to the main looper, so the answer to preload 11 arrives before the
		// next request.
		idle();
		fuse.showIncentivizedVideoAd(12, "zone-a");
		idle();
		// Show 12 is already answered by now, with code 2 and amount 0, so the reward that follows
		// goes only to show 13.
		fuse.showIncentivizedVideoAd(13, "zone-b");
		RewardedInfo reward = new RewardedInfo();
		reward.rewardAmount = 25f;
		fuse.rewardedAdCompleteWithObject(reward); // as the SDK does when a video is watched through
		idle();
		// Each pause logs pauseSession and each resume logs resumeSession, while the later stop
		// logs nothing and destroy logs endSession.
		game.pause().resume();
		game.pause().stop().destroy();

		assertEquals(Arrays.asList("Fuse.nativeBoolCallback(11, 0, true)", "Fuse.nativeFloatCallback(12, 2, 0)",
				"Fuse.nativeFloatCallback(13, 0, 25)"), NativeCalls.named("Fuse."));
		List<String> sdk = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FuseSDK")) {
			sdk.add(item.msg);
		}
		assertEquals(Arrays.asList("startSession(fuse-key, null)", "isAdAvailableForZoneID(zone-a) = true",
				"preloadAdForZoneID(zone-a)", "showAdForZoneID(zone-a, null)", "showAdForZoneID(zone-b, null)",
				"pauseSession()", "resumeSession()", "pauseSession()", "endSession()"), sdk);
	}

	@Test
	public void aFailedDisplayAnswersOnlyThePendingShowOnce() {
		Robolectric.buildActivity(GameActivity.class).setup();
		Fuse fuse = new Fuse("fuse-key");
		// With no show pending, this failure must produce no callback at all.
		fuse.adFailedToDisplay(); // as the SDK reports it, with no show pending
		fuse.showIncentivizedVideoAd(14, "zone-a");
		fuse.adFailedToDisplay();
		// The close that this idle delivers must not answer show 14 a second time, so the call at
		// 59 is its only answer.
		idle();                   // the SDK then also closes the ad
		assertEquals(Arrays.asList("Fuse.nativeFloatCallback(14, 2, 0)"), NativeCalls.named("Fuse."));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
