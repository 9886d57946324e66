package com.eltanix.testing;

import android.app.Activity;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.bf_core.application.BFSEngineActivity;
import com.eltanix.bf_core.application.LifecycleProvider;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of every Robolectric test: the tests share one sandbox, so the static state that
 * ApplicationContext fills once per process is reset after each test, for the next test's
 * application to fill again. Each test starts with an empty native call log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Before
	public void clearNativeCalls() {
		NativeCalls.clear();
	}

	@After
	public void resetApplicationContext() throws Exception {
		// A game activity left in its splash would start its game in the next test, from the
		// splash timer's thread: its timer goes with the test.
		Activity main = ApplicationContext.getMainActivityInstance();
		if (main instanceof BFSEngineActivity) {
			// The field is looked up on BFSEngineActivity itself, so it is found on subclass
			// instances too.
			Field timer = BFSEngineActivity.class.getDeclaredField("m_splashTimer");
			timer.setAccessible(true);
			if (timer.get(main) != null) {
				((Timer) timer.get(main)).cancel();
			}
		}
		set("m_initialized", false);
		set("m_store", new HashMap<String, Object>());
		set("m_lifecycleProvider", new LifecycleProvider());
		set("m_configuration", ApplicationContext.Configuration.Release);
		set("m_configurationParameters", null);
	}

	private static void set(String name, Object value) throws Exception {
		// A renamed field throws NoSuchFieldException here, which fails the teardown of every
		// test.
		Field field = ApplicationContext.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
