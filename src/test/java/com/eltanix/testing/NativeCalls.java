package com.eltanix.testing;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Reads what the native stand-in (stubs/native/game.c) was called with: each call is one line
 * "Class.method(args)" in the file named by the environment variable NATIVE_LOG.
 */
public final class NativeCalls {
	/**
	 * With NATIVE_LOG unset, getenv gives null and new File throws here. Every use of this class
	 * then fails.
	 */
	private static final File LOG = new File(System.getenv("NATIVE_LOG"));

	/** Forgets every call made so far. */
	public static void clear() {
		// Deleting a log that does not exist is harmless, because the false result is ignored.
		LOG.delete();
	}

	/** Every call since the last clear, oldest first. */
	public static List<String> lines() {
		try {
			// No log file yet means no calls so far.
			return LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The calls since the last clear that start with the prefix, such as "Facebook.nativeLoadMeCallback(". */
	public static List<String> named(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String line : lines()) {
			if (line.startsWith(prefix)) {
				found.add(line);
			}
		}
		return found;
	}

	/** The calls since the last clear other than the engine's own (NativeBridge and Application). */
	public static List<String> callbacks() {
		List<String> found = new ArrayList<String>();
		for (String line : lines()) {
			if (!line.startsWith("NativeBridge.") && !line.startsWith("Application.")) {
				found.add(line);
			}
		}
		return found;
	}

	/**
	 * Runs the main looper until a call starting with the prefix has come (from any thread), and
	 * returns the latest such call; fails after the timeout.
	 */
	public static String await(String prefix, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			List<String> found = named(prefix);
			if (!found.isEmpty()) {
				// Several calls may match, so the newest one wins.
				return found.get(found.size() - 1);
			}
			// The log is always read at least once before the timeout can fail, even with a
			// timeout of 0.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no native call " + prefix + " in " + lines());
			}
			// This runs the tasks already posted to the main looper, which would otherwise wait
			// while this thread polls. The sleep gives other threads time to write to the log.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
