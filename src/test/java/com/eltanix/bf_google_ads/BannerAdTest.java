/*
 * Drives BannerAd the way the native engine does: it creates the wrappers before the activity
 * exists, then shows, targets, hides and destroys them. Results are checked in two places. One is
 * the PublisherAdView children of the main view group, with their RelativeLayout edge rules. The
 * other is the SDK calls logged under the PublisherAdView tag. The expected log shows each view
 * being built when GameActivity is set up. Each load carries childDirected from the wrapper's
 * second argument and extras from its targeting. Pause and resume of the activity reach every
 * banner that has not been destroyed.
 */
package com.eltanix.bf_google_ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvador.ninjump.GameActivity;
import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.testing.AppTestCase;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BannerAdTest extends AppTestCase {

	@Test
	public void bannersShowAtTheirEdgeLoadTargetingAndFollowTheActivity() {
		// Made before the activity's create, as the engine does from nativeStart.
		BannerAd top = BannerAd.createInstance("top-unit", true, 0, "portrait");
		// The third argument picks the edge (0 is top, 1 is bottom). In landscape the log shows
		// setAdSizes([480x32]) first, followed by [320x50].
		BannerAd bottom = BannerAd.createInstance("bottom-unit", false, 1, "landscape");
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		top.show();
		bottom.show();
		// The keys repeat "age", and the logged extras {age=10, level=3} show that the later value
		// wins; setting targeting also triggers a fresh loadAd for top-unit.
		top.setTargetingParams(new String[] {"age", "level", "age"}, new String[] {"9", "3", "10"});
		idle();

		List<View> banners = banners();
		assertEquals(2, banners.size());
		// banners() keeps child order, so the top banner comes first and the bottom one second.
		assertEquals(RelativeLayout.TRUE, rule(banners.get(0), RelativeLayout.ALIGN_PARENT_TOP));
		assertEquals(RelativeLayout.TRUE, rule(banners.get(1), RelativeLayout.ALIGN_PARENT_BOTTOM));

		game.pause().resume();
		top.hide();
		idle();
		// Hiding removes only the top view, and the bottom view that stays is the same instance as
		// before.
		assertEquals(Arrays.asList(banners.get(1)), banners());
		bottom.destroy();
		// The bottom banner is already destroyed, so this pause logs only pause(top-unit).
		game.pause();
		Robolectric.buildActivity(GameActivity.class).setup(); // builds no banner for the destroyed wrapper

		assertEquals(Arrays.asList(
				"setAdSizes([320x50])", "setAdUnitId(top-unit)",
				"loadAd(top-unit, [320x50], PublisherAdRequest{extras=[], childDirected=true})",
				"setAdSizes([480x32])", "setAdSizes([320x50])", "setAdUnitId(bottom-unit)",
				"loadAd(bottom-unit, [320x50], PublisherAdRequest{extras=[], childDirected=false})",
				"resume(top-unit)", "resume(bottom-unit)",
				"loadAd(top-unit, [320x50], PublisherAdRequest{extras=[{age=10, level=3}], childDirected=true})",
				"pause(top-unit)", "pause(bottom-unit)", "resume(top-unit)", "resume(bottom-unit)",
				"pause(top-unit)", "destroy(bottom-unit)"), sdk());
	}

	@Test
	public void createInstanceRefusesBadPlacesAndSizesTablets() {
		// A placement of 2 is refused, and the orientation string is matched case-sensitively, so
		// "Portrait" is refused too.
		assertNull(BannerAd.createInstance("unit", false, 2, "portrait"));
		assertNull(BannerAd.createInstance("unit", false, 0, "Portrait"));

		RuntimeEnvironment.setQualifiers("xlarge");
		// Under the xlarge qualifier, the first logged size list for the banner is [768x100,
		// 728x90].
		BannerAd.createInstance("tablet-unit", false, 0, "portrait");
		Robolectric.buildActivity(GameActivity.class).setup();
		assertEquals("setAdSizes([768x100, 728x90])", sdk().get(0));
	}

	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Scans only the direct children of the main view group and keeps those that are
	 * PublisherAdView.
	 */
	private static List<View> banners() {
		ViewGroup layout = ApplicationContext.getMainViewGroup();
		List<View> found = new ArrayList<View>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof PublisherAdView) {
				found.add(layout.getChildAt(i));
			}
		}
		return found;
	}

	private static int rule(View view, int verb) {
		// Returns the rule array's entry for the verb; RelativeLayout.TRUE there means the view is
		// aligned to that parent edge.
		return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[verb];
	}

	private static List<String> sdk() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PublisherAdView")) {
			lines.add(item.msg);
		}
		return lines;
	}
}
