/*
 * Exercises the Swrve wrapper as native calls it while a GameActivity runs, then compares the
 * ordered lines logged under the Swrve tag and the callbacks NativeCalls recorded. The first test
 * covers session start, queued events, user properties, a resource refresh and the pause, resume
 * and end of a session; the second reads resource defaults registered before the session starts.
 */
package com.eltanix.bf_swrve;

import android.os.Looper;

import com.alvador.ninjump.GameActivity;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SwrveTest extends AppTestCase {

	@Test
	public void sessionEventsAndRefreshReachTheSdk() {
		// setup takes the activity through create, start and resume, so the wrapper has a main
		// activity when the session starts.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		Swrve swrve = new Swrve();
		// The user id and sender id end up in the config that init logs.
		swrve.startSessionForUser(123, "swrve-key", "user-7", true, "sender-9");
		swrve.sendEvent("start");
		swrve.sendEvent("level", new String[] {"n", "time"}, new String[] {"2", "31"});
		swrve.sendPurchasedItemEvent("sword", "gold", 2.99f, 1);
		swrve.sendCurrencyGivenEvent("gold", 100.5f);
		swrve.sendUnvalidatedIAPEvent(new String[] {"sword"}, new long[] {1}, new String[] {"gold", "gems"},
				new long[] {500, 5}, 0.99, "USD", "pack1", 1);
		swrve.submitUserProperty("tier", "vip");
		swrve.submitUserProperties(new String[] {"age", "lang"}, new String[] {"30", "de"});
		swrve.refreshResources(77);
		// Past the 10 s timeout: the refresh that succeeded is not also reported timed out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// One pause and resume appear as onPause and onResume; the pause after endCurrentSession
		// logs nothing more.
		game.pause().resume();
		// Ending sends all eight queued events, session_start included, then shuts down with none
		// unsent.
		swrve.endCurrentSession();
		game.pause();

		// The refresh reports its request id 77 with code 0 exactly once, with no later timeout
		// report.
		assertEquals(Arrays.asList("Swrve.nativeResponseCodeCallback(77, 0)"), NativeCalls.named("Swrve."));
		List<String> sdk = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Swrve")) {
			sdk.add(item.msg);
		}
		// The float price 2.99 is logged as 2, and every queued line precedes the refresh.
		assertEquals(Arrays.asList(
				"init(123, swrve-key, SwrveConfig{userId=user-7, senderId=sender-9, autoDownload=false})",
				"queued session_start", "queued event(start)", "queued event(level, {n=2, time=31})",
				"queued purchase(sword, gold, 2, 1)", "queued currencyGiven(gold, 100.5)",
				"queued iap(1, pack1, 0.99, USD, {items={sword=1}, currencies={gems=5, gold=500}})",
				"queued userUpdate({tier=vip})", "queued userUpdate({age=30, lang=de})",
				"refreshCampaignsAndResources()", "onPause()", "onResume()",
				"sendQueuedEvents(8 events)", "shutdown(0 events unsent)"), sdk);
	}

	@Test
	public void resourcesAnswerTheirDefaultsWhileTheSdkHasNone() throws Exception {
		Robolectric.buildActivity(GameActivity.class).setup();
		Swrve swrve = new Swrve();
		// Values are registered as strings; the typed getters parse them on each read.
		swrve.addResource("shop", new String[] {"price", "sale", "name", "ratio"}, new String[] {"150", "Yes", "Sword", "0.75"});
		// This overload takes no user or sender id.
		swrve.startSessionForUser(123, "swrve-key", false, null);

		HashMap<String, String> shop = swrve.getResource("shop");
		assertEquals("Sword", shop.get("name"));
		assertEquals(4, shop.size());
		assertEquals("0.75", new JSONObject(swrve.getResourceAsJSON("shop")).getString("ratio"));
		assertEquals(150, swrve.getResourceAttributeAsInt("shop", "price"));
		assertEquals(0.75f, swrve.getResourceAttributeAsFloat("shop", "ratio"), 0f);
		// Yes reads as true; Sword, not a boolean word, reads as false.
		assertTrue(swrve.getResourceAttributeAsBoolean("shop", "sale"));
		assertFalse(swrve.getResourceAttributeAsBoolean("shop", "name"));
		// Unknown attributes and resources.
		assertNull(swrve.getResourceAttribute("shop", "colour"));
		// An unknown attribute is null as a string but 0 as an int.
		assertEquals(0, swrve.getResourceAttributeAsInt("shop", "colour"));
		assertNull(swrve.getResource("bank"));
		assertNull(swrve.getResourceAttribute("bank", "name"));
		// An unknown resource gives an empty JSON object, not null.
		assertEquals("{}", swrve.getResourceAsJSON("bank"));
	}
}
