package com.eltanix.bf_core.application;

import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 5: BFSEngine as the GL renderer, called here as the GL thread calls it. */
public class BFSEngineTest extends AppTestCase {

	@Test
	public void surfaceChangesAndQueuedEventsReachNativeInArrivalOrder() {
		BFSEngine engine = new BFSEngine(false);
		engine.onSurfaceChanged(null, 320, 480);
		engine.onSurfaceChanged(null, 480, 320);
		engine.onTouchEvent(BFSEngine.TouchEventTypeDown, 1, 10f, 20f, 5);
		engine.onKeyEvent(BFSEngine.KeyEventTypeUp, BFSEngine.KeyEventCodeBack, 6);
		engine.onWindowFocusChange(false);
		engine.onDrawFrame(null);
		engine.onDrawFrame(null);

		assertEquals(Arrays.asList("NativeBridge.nativeCreate(320, 480)", "NativeBridge.nativeSurfaceChanged(480, 320)",
				"NativeBridge.nativeOnTouchEvent(0, 1, 10, 20, 5)", "NativeBridge.nativeOnKeyEvent(1, 0, 6)",
				"NativeBridge.nativeOnWindowEvent(false)"), NativeCalls.lines());
		assertEquals(480, engine.getUsableDisplayWidth());
	}

	@Test
	public void suspendWaitsForAFrameAndResumeDropsInputButKeepsFocus() throws Exception {
		final BFSEngine engine = new BFSEngine(false);
		Thread suspender = new Thread(new Runnable() {
			public void run() {
				engine.suspend();
			}
		});
		suspender.start();
		while (suspender.getState() != Thread.State.WAITING && suspender.isAlive()) {
			Thread.sleep(5);
		}
		engine.onDrawFrame(null);
		suspender.join(2000);
		assertEquals(Thread.State.TERMINATED, suspender.getState());

		engine.onTouchEvent(BFSEngine.TouchEventTypeDown, 0, 1f, 2f, 3);
		engine.onWindowFocusChange(true);
		engine.onDrawFrame(null);
		engine.resume();
		engine.onDrawFrame(null);

		assertEquals(Arrays.asList("NativeBridge.nativeSuspend()", "NativeBridge.nativeResume()",
				"NativeBridge.nativeOnWindowEvent(true)"), NativeCalls.lines());
	}
}
