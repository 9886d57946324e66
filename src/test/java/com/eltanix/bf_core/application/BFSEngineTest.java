/*
 * Drives BFSEngine directly from the test thread, which plays the GL thread. Surface changes go to
 * native at once. Touch, key and focus events are queued and delivered in arrival order by
 * onDrawFrame. suspend blocks until a frame comes, even when the frame came before it began
 * waiting. Other tests check the depth sizes given to the config chooser and how a fourth pointer
 * maps to touch events. Private fields are read by reflection.
 */
package com.eltanix.bf_core.application;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.eltanix.bf_core.opengl.BFSEGLConfigChooser;
import com.eltanix.testing.AppTestCase;
import com.eltanix.testing.NativeCalls;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** BFSEngine as the GL renderer, called here as the GL thread calls it. */
public class BFSEngineTest extends AppTestCase {

	@Test
	public void surfaceChangesAndQueuedEventsReachNativeInArrivalOrder() {
		BFSEngine engine = new BFSEngine(false);
		// The first surface change creates native with its size; the next is reported as a change,
		// and the usable width follows the last size, 480.
		engine.onSurfaceChanged(null, 320, 480);
		engine.onSurfaceChanged(null, 480, 320);
		engine.onTouchEvent(BFSEngine.TouchEventTypeDown, 1, 10f, 20f, 5);
		engine.onKeyEvent(BFSEngine.KeyEventTypeUp, BFSEngine.KeyEventCodeBack, 6);
		engine.onWindowFocusChange(false);
		engine.onDrawFrame(null);
		// The second frame adds no lines, so each queued event is delivered only once.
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
		// Waits until suspend is parked waiting for a frame. The isAlive check ends the loop if
		// suspend returns without waiting.
		while (suspender.getState() != Thread.State.WAITING && suspender.isAlive()) {
			Thread.sleep(5);
		}
		// This frame releases the waiting suspend, which leads to nativeSuspend.
		engine.onDrawFrame(null);
		suspender.join(2000);
		assertEquals(Thread.State.TERMINATED, suspender.getState());

		// These events arrive while the engine is suspended, and the frame at 729 delivers
		// nothing. After resume, the touch is gone but the focus change is still delivered.
		engine.onTouchEvent(BFSEngine.TouchEventTypeDown, 0, 1f, 2f, 3);
		engine.onWindowFocusChange(true);
		engine.onDrawFrame(null);
		engine.resume();
		engine.onDrawFrame(null);

		assertEquals(Arrays.asList("NativeBridge.nativeSuspend()", "NativeBridge.nativeResume()",
				"NativeBridge.nativeOnWindowEvent(true)"), NativeCalls.lines());
	}

	@Test
	public void suspendReturnsWhenTheFrameCameBeforeItsWait() throws Exception {
		final BFSEngine engine = new BFSEngine(false);
		Object suspendLock = field(BFSEngine.class, "m_suspendLock").get(engine);
		Thread suspender = new Thread(new Runnable() {
			public void run() {
				engine.suspend();
			}
		});
		// Holding the lock keeps suspend BLOCKED before its wait, so the frame runs first. suspend
		// must still return rather than wait for a frame that has already passed.
		synchronized (suspendLock) {
			suspender.start();
			while (suspender.getState() != Thread.State.BLOCKED) {
				Thread.sleep(5);
			}
			engine.onDrawFrame(null);
		}
		suspender.join(2000);
		assertEquals(Thread.State.TERMINATED, suspender.getState());
	}

	@Test
	public void opaqueGameViewGetsTheDepthBufferAskedFor() throws Exception {
		BFSEngine engine = new BFSEngine(false);
		// With the third flag true, the chooser's depth pair is minimum 16 and preferred 24.
		engine.initialize(false, false, true);
		Object chooser = field(GLSurfaceView.class, "mEGLConfigChooser").get(engine.getGameView());
		assertArrayEquals(new int[] {16, 24}, (int[]) field(BFSEGLConfigChooser.class, "m_depth").get(chooser));
	}

	@Test
	public void aFourthFingerStartsAndEndsItsTouch() {
		BFSEngine engine = new BFSEngine(false);
		engine.initialize(false, false, false);
		// Pointer index 3 is packed into the action bits. The engine reports that pointer's id and
		// coordinates, 3 and 30,30, with event time 7, as type 0 on down and type 2 on up.
		engine.getGameView().onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		engine.getGameView().onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		engine.onDrawFrame(null);

		assertEquals(Arrays.asList("NativeBridge.nativeOnTouchEvent(0, 3, 30, 30, 7)",
				"NativeBridge.nativeOnTouchEvent(2, 3, 30, 30, 7)"), NativeCalls.lines());
	}

	/**
	 * Four pointers, with id i at (10i, 10i), and an event time of 7.
	 */
	private static MotionEvent fingers(int action) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[4];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[4];
		for (int i = 0; i < 4; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = coords[i].y = 10 * i;
		}
		return MotionEvent.obtain(0, 7, action, 4, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
