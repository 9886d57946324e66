/*
 * Checks how BFSDataFile maps rooted paths such as "/saves/slot1" onto the application's files
 * directory, and how reads, writes and listings behave there. The first test takes one file from
 * directory creation through open, write, seek, read, append, truncate and close, then checks the
 * bytes on disk with the static helpers. The second checks that repeated whole-file reads do not
 * pile up open descriptors. The third checks that missing files and wrong kinds of path give null
 * or false instead of throwing. The @After hook runs after every test, so each test resolves paths
 * against its own application.
 */
package com.eltanix.bf_core.filesystem;

import com.eltanix.bf_core.application.ApplicationContext;
import com.eltanix.testing.AppTestCase;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Files under the app's files dir, as the engine reads and writes them. */
public class DataFileTest extends AppTestCase {
	@After
	public void forgetCachedDataDirectory() throws Exception {
		// Each test's application has its own files dir; BFSDataFile caches the first one it sees.
		Field field = BFSDataFile.class.getDeclaredField("m_dataLocation");
		field.setAccessible(true);
		field.set(null, null);
	}

	@Test
	public void fileIsWrittenReadSeekedAppendedAndTruncatedUnderFilesDir() {
		assertTrue(BFSDataFile.createDirectoryAtPath("/saves/slot1"));
		assertTrue(BFSDataFile.directoryExistsAtPath("/saves/slot1"));

		BFSDataFile file = new BFSDataFile();
		file.open("/saves/slot1/game.bin", "rw");
		file.setData("hello world".getBytes());
		// Position 6 of "hello world" is 'w', so three bytes give "wor"; asking for 100 more
		// returns only the two left, "ld", so read stops at the end instead of failing.
		assertTrue(file.seek(6));
		assertEquals("wor", new String(file.read(3)));
		assertEquals("ld", new String(file.read(100)));
		file.seek(0);
		// Appending ignores the position set by seek(0) and adds at the end; the ranged call takes
		// one byte at offset 1 of "xyz", giving the trailing "y".
		file.appendData("!!".getBytes());
		file.appendData("xyz".getBytes(), 1, 1);
		assertEquals("hello world!!y", new String(file.getData()));
		// setData replaces the whole contents rather than writing at the current position, so the
		// size drops to 2.
		file.setData("hi".getBytes());
		assertEquals(2, file.getSize());
		file.truncate();
		assertEquals(0, file.getData().length);
		// truncate leaves the file open and empty, so this write is what close leaves on disk.
		file.setData("kept".getBytes());
		file.close();

		File expected = new File(ApplicationContext.getMainApplicationInstance().getFilesDir(), "saves/slot1/game.bin");
		// Listing "/saves" returns full filesystem paths and goes into slot1, yielding the file
		// itself and not the slot1 directory.
		assertArrayEquals(new String[] {expected.getPath()}, BFSDataFile.getFilesInDirectoryAtPath("/saves"));
		assertEquals("kept", new String(BFSDataFile.readContentsOfFile("/saves/slot1/game.bin")));
		assertTrue(BFSDataFile.deletFileAtPath("/saves/slot1/game.bin"));
		assertFalse(expected.exists());
	}

	@Test
	public void readingWholeFilesLeavesNoFileOpen() {
		BFSDataFile file = new BFSDataFile();
		file.open("/level.bin", "rw");
		file.setData("level".getBytes());
		file.close();
		// Counts this process's open descriptors through the Linux /proc tree, taken after close
		// as the baseline.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) {
			assertEquals("level", new String(BFSDataFile.readContentsOfFile("/level.bin")));
		}
		// If each of the 50 reads kept one descriptor open, the count would reach open + 50 and
		// this would fail.
		assertTrue(new File("/proc/self/fd").list().length < open + 50);
	}

	@Test
	public void missingFilesAndWrongKindsOfPathFailWithoutThrowing() {
		BFSDataFile missing = new BFSDataFile();
		// Mode "r" does not create the file, so every read below reports nothing rather than
		// throwing.
		missing.open("/missing.bin", "r");
		assertNull(missing.getData());
		assertNull(missing.read(2));
		assertFalse(missing.seek(1));
		assertEquals(0, missing.getSize());
		assertNull(BFSDataFile.readContentsOfFile("/missing.bin"));
		assertNull(BFSDataFile.getFilesInDirectoryAtPath("/nowhere"));
		// Deleting a file that does not exist still counts as success.
		assertTrue(BFSDataFile.deletFileAtPath("/missing.bin"));

		BFSDataFile file = new BFSDataFile();
		file.open("/plain.txt", "rw");
		file.close();
		// A plain file already at the path makes directory creation fail, and listing a file gives
		// null.
		assertFalse(BFSDataFile.createDirectoryAtPath("/plain.txt"));
		assertNull(BFSDataFile.getFilesInDirectoryAtPath("/plain.txt"));
		assertTrue(BFSDataFile.createDirectoryAtPath("/dir"));
		// deletFileAtPath refuses a directory and returns false.
		assertFalse(BFSDataFile.deletFileAtPath("/dir"));
	}
}
