/*
 * Robolectric tests of the app as the manifest starts it. StartActivity unpacks its archives and
 * moves on to WelcomeActivity, the countdown leads to the Play services check, and launchGame
 * follows the chain to a running GameActivity. They also check key, URL and focus forwarding, the
 * build configuration, and the debug frame-rate log. NativeCalls collects the lines the engine
 * sends toward native, and the tests compare them in order. nextStarted, assetsHolding and
 * StartWithAssets let a test wait for the next started activity or swap in its own assets.
 */
package com.alvador.ninjump;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvador.ninjumpmod.j3.app.StartActivity;
import com.alvador.ninjumpmod.j3.app.WelcomeActivity;
import com.alvador.ninjumpmod.j3.view.CountDownView;
import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.BFSApplicationResources;
import com.eltanix.bf_core.application.BFSEngine;
import com.eltanix.bf_core.application.BFSEngineApplication;
import com.eltanix.bf_core.debug.BFSDebug;
import com.eltanix.bf_google_play.CheckGooglePlayServicesVersionActivity;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as the manifest starts it. */
public class GameAppTest extends AppTestCase {

	/**
	 * Polls the application's queue of started activities every 20 ms, running the main looper
	 * through AppStart.runFor between polls so that work posted from other threads can complete.
	 * It returns null after timeoutMillis, so 5000 allows 250 polls. Each intent it returns is
	 * taken off the queue.
	 */
	private static Intent nextStarted(long timeoutMillis) throws InterruptedException {
		for (long waited = 0; waited < timeoutMillis; waited += 20) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			AppStart.runFor(20);
		}
		return null;
	}

	@Test
	public void firstLaunchUnpacksBothArchivesOnceThenWelcomes() throws Exception {
		// Deleting both unpacked files first shows that the contents asserted below were written
		// by this launch.
		File data = new File("/data/data/com.alvador.ninjump/saves/progress.txt");
		File obb = new File(Environment.getExternalStorageDirectory(), "ninjump/pack.txt");
		data.delete();
		obb.delete();

		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		// The progress dialog is checked right after setup, before nextStarted lets any time pass.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Intent next = nextStarted(5000);
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("level=1\n", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
		assertEquals("obb\n", new String(Files.readAllBytes(obb.toPath()), "UTF-8"));
		// StartActivity finishes itself once it has started WelcomeActivity.
		assertTrue(start.get().isFinishing());

		// A later launch goes straight on, without the dialog.
		ShadowDialog.reset();
		// No waiting happens here: the next activity is already started when setup returns, which
		// shows that this launch unpacks nothing.
		ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals(WelcomeActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
		// ShadowDialog.reset cleared the first launch's dialog, so null shows that this launch
		// opened none.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** StartActivity with the app's assets swapped for a test's. */
	public static class StartWithAssets extends StartActivity {
		/**
		 * This field is static because Robolectric builds the activity itself, so a test must set
		 * it before building StartWithAssets.
		 */
		static AssetManager assets;

		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	@Test
	public void anArchiveCutShortLeavesNoFileAndIsUnpackedAgainNextLaunch() throws Exception {
		// 200000 bytes from a seeded Random are the same on every run and do not compress much, so
		// half of the zip cuts off the entry's data.
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(archive);
		zip.putNextEntry(new ZipEntry("cut/level.bin"));
		byte[] level = new byte[200000];
		new Random(1).nextBytes(level);
		zip.write(level);
		zip.close();
		// Only the first half of the zip is served as data.cfbe, so the archive ends in the middle
		// of its entry.
		StartWithAssets.assets = assetsHolding("data.cfbe", Arrays.copyOf(archive.toByteArray(), archive.size() / 2));
		File dir = new File("/data/data/com.alvador.ninjump/cut");
		try {
			Robolectric.buildActivity(StartWithAssets.class).setup();
			// After the failed unpack, the app still moves on to WelcomeActivity.
			assertEquals(WelcomeActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
			// No level.bin is left behind, and the "state" flag in "ccdata" stays false. The test
			// name ties this flag to unpacking again on the next launch.
			assertFalse(new File(dir, "level.bin").exists());
			assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ccdata", Context.MODE_PRIVATE).getBoolean("state", false));
		} finally {
			// Removing both level.bin and level.bin.part in finally keeps a failed assertion from
			// leaving files that other tests would see.
			new File(dir, "level.bin").delete();
			new File(dir, "level.bin.part").delete();
			dir.delete();
		}
	}

	/** Assets that hold one file, name, with the given contents. */
	private static AssetManager assetsHolding(String name, byte[] contents) throws Exception {
		// AssetManager reads assets from an APK-shaped zip, so the one file is stored under
		// "assets/" in a temporary zip that is added as an asset path.
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/" + name));
		zip.write(contents);
		zip.close();
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		return assets;
	}

	/**
	 * Walks from the content view to the layout WelcomeActivity set and then to that layout's
	 * first child, where the badge is expected to be; if add2Layout changes that order, this cast
	 * breaks.
	 */
	private static CountDownView countDown(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return (CountDownView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void welcomeCountsDownFromThreeThenStartsTheManifestEntry() throws Exception {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		TextView badge = countDown(welcome.get());
		assertEquals("3s", badge.getText().toString());

		// Idling the looper for 2000 ms takes the badge from 3s to 1s, and nothing is started yet.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("1s", badge.getText().toString());
		assertNull(shadowOf(welcome.get()).peekNextStartedActivity());

		// The last 1000 ms reaches 0s. At that point the Play services check activity is started
		// and WelcomeActivity finishes.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0s", badge.getText().toString());
		assertEquals(CheckGooglePlayServicesVersionActivity.class.getName(),
				shadowOf(welcome.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.get().isFinishing());
	}

	@Test
	public void tappingTheCountdownStartsAtOnce() {
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// A click skips the rest of the countdown with the same result.
		countDown(welcome.get()).performClick();
		assertEquals(CheckGooglePlayServicesVersionActivity.class.getName(),
				shadowOf(welcome.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.get().isFinishing());
	}

	@Test
	public void launcherLeadsThroughThePlayServicesDialogToTheRunningGame() throws Exception {
		// launchGame follows every started activity, cancels the Play services dialog on the way,
		// and waits out the splash.
		ActivityController<GameActivity> game = AppStart.launchGame();
		View gameView = BFSEngineApplication.getEngine().getGameView();
		// The game view's parent must be the layout set as the activity's content.
		assertSame(((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0), gameView.getParent());
		// nativeCreate is awaited because it can arrive after launchGame returns.
		NativeCalls.await("NativeBridge.nativeCreate(", 2000);
		List<String> calls = NativeCalls.lines();
		// If nativeStart were missing, indexOf would give -1 and this check would pass by itself;
		// the next assert rules that out.
		assertTrue(calls.indexOf("NativeBridge.nativeStart()") < calls.indexOf("Application.onApplicationLaunch()"));
		assertTrue(calls.indexOf("NativeBridge.nativeStart()") >= 0);
		assertEquals(1, NativeCalls.named("NativeBridge.nativeCreate(").size());
		assertTrue(ApplicationContext.getMainActivityInstance() == game.get());

		// Leaving and coming back suspends and resumes the engine and tells native of the foreground.
		NativeCalls.clear();
		// Runs a full leave-and-return cycle. The expected list shows suspend before the
		// exit-foreground notice, and the enter-foreground notice before nativeResume.
		game.pause().stop().restart().resume();
		NativeCalls.await("NativeBridge.nativeResume()", 2000);
		assertEquals(Arrays.asList("NativeBridge.nativeSuspend()", "Application.onApplicationExitForeground()",
				"Application.onApplicationEnterForeground()", "NativeBridge.nativeResume()"), NativeCalls.lines());
	}

	@Test
	public void gameShowsTheSplashThenForwardsUrlKeysAndFocusToNative() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ninjump://level/3"));
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		ViewGroup layout = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
		ImageView splash = (ImageView) layout.getChildAt(0);
		// The splash is the first child of the content layout and shows R.drawable.bfs.
		assertEquals(R.drawable.bfs, shadowOf(splash.getDrawable()).getCreatedFromResId());
		NativeCalls.await("Application.onHandleUrl(\"ninjump://level/3\")", 1000);

		// Back down and Menu up are queued for native. A is not handled, so onKeyDown returns
		// false and nothing is queued for it.
		game.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.get().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(game.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		game.windowFocusChanged(true);
		// Gaining focus sets these immersive fullscreen flags on the decor view and ends with
		// onApplicationBecomeActive.
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
				game.get().getWindow().getDecorView().getSystemUiVisibility());
		assertEquals("Application.onApplicationBecomeActive()", NativeCalls.lines().get(NativeCalls.lines().size() - 1));

		// The queued input reaches native on the next frame, in arrival order.
		NativeCalls.clear();
		// Queued input reaches native only inside onDrawFrame, so one call delivers all of it. As
		// in BFSEngineTest, the first two numbers are the event type and the key code.
		BFSEngineApplication.getEngine().onDrawFrame(null);
		assertEquals(Arrays.asList("NativeBridge.nativeOnKeyEvent(0, 0, 0)", "NativeBridge.nativeOnKeyEvent(1, 1, 0)",
				"NativeBridge.nativeOnWindowEvent(true)"), NativeCalls.lines());
	}

	@Test
	public void applicationReadsItsConfigurationCountsLaunchesAndNamesItsParts() {
		// These values come from the app's configuration.json. An absent parameter reads as the
		// empty string, and the run count is 1 for this run.
		assertEquals(ApplicationContext.Configuration.Release, ApplicationContext.getBuildConfiguration());
		assertEquals("google", ApplicationContext.getBuildConfigurationParameter("storefront"));
		assertEquals("", ApplicationContext.getBuildConfigurationParameter("missing"));
		assertTrue(ApplicationContext.checkBuildConfigurationParameter("storefront", "google"));
		assertFalse(ApplicationContext.checkBuildConfigurationParameter("storefront", "amazon"));
		assertEquals(1, ApplicationContext.getRunCount());

		BFSApplicationResources resources = ApplicationContext.getApplicationResources();
		Context app = RuntimeEnvironment.getApplication();
		// The application resources table maps each resource type to an id and each class type to
		// a class.
		assertEquals("Ninjump", app.getString(resources.getResourceId(BFSApplicationResources.ResourceType.ResourceType_ApplicationName)));
		assertEquals(R.drawable.icon, resources.getResourceId(BFSApplicationResources.ResourceType.ResourceType_NotificationIconSmall));
		assertEquals(GameActivity.class, resources.getClass(BFSApplicationResources.ClassType.ClassType_MainActivity));
		assertTrue(BFSEngineApplication.getEngine() instanceof BFSEngine);
	}

	@Test
	public void debugConfigurationLogsTheEnginesFrameRate() throws Exception {
		// The app's assets, as a debug build ships them: configuration.json says debug.
		final AssetManager assets = assetsHolding("configuration.json", "{\"configuration\": \"debug\"}".getBytes("UTF-8"));
		// The context is reset so that the new GameApplication's onCreate reads the configuration
		// again from the temporary assets.
		resetApplicationContext();
		new GameApplication() {
			{
				// attachBaseContext gives the anonymous application a base context; getAssets is
				// overridden so that configuration.json comes from the temporary zip.
				attachBaseContext(RuntimeEnvironment.getApplication());
			}

			@Override
			public AssetManager getAssets() {
				return assets;
			}
		}.onCreate();
		assertEquals(ApplicationContext.Configuration.Debug, ApplicationContext.getBuildConfiguration());

		BFSEngine engine = BFSEngineApplication.getEngine();
		// Draws 251 frames with about 1 ms between them; the debug engine logs "Frame Average: "
		// lines.
		for (int frame = 0; frame <= 250; frame++) {
			engine.onDrawFrame(null);
			Thread.sleep(1);
		}
		String average = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BFSDebug.TAG)) {
			// Keeps only the last average; substring(15) drops the 15-character prefix.
			average = item.msg.startsWith("Frame Average: ") ? item.msg.substring(15) : average;
		}
		// About a millisecond a frame here; the whole epoch time before the first frame was over 10^9.
		assertTrue("frame average " + average, average != null && Double.parseDouble(average) < 100);
	}
}
