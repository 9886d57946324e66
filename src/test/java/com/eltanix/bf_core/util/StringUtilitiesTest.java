/*
 * Round-trips strings through BFSStringUtilities as UTF-32 little-endian, four bytes per code
 * point with the low byte first. A surrogate pair must become a single four-byte unit and come
 * back intact. Null and empty input give null in both directions.
 */
package com.eltanix.bf_core.util;

import com.eltanix.testing.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The UTF-32LE strings the engine exchanges with Java. */
public class StringUtilitiesTest extends AppTestCase {
	@Test
	public void stringsBecomeLittleEndianUtf32AndBack() {
		assertArrayEquals(new byte[] {0x41, 0, 0, 0}, BFSStringUtilities.getUTF32LEBytes("A"));
		assertEquals("AB", BFSStringUtilities.stringFromUTF32LEBytes(new byte[] {0x41, 0, 0, 0, 0x42, 0, 0, 0}));
		String text = "Ninjump \u00e9\uD83D\uDE00";
		// The text is 11 UTF-16 chars but 10 code points, as the emoji is a surrogate pair, so 40
		// bytes proves the pair became one unit.
		assertEquals(4 * text.codePointCount(0, text.length()), BFSStringUtilities.getUTF32LEBytes(text).length);
		assertEquals(text, BFSStringUtilities.stringFromUTF32LEBytes(BFSStringUtilities.getUTF32LEBytes(text)));
	}

	@Test
	public void nullOrEmptyInputGivesNull() {
		assertNull(BFSStringUtilities.getUTF32LEBytes(null));
		// An empty string gives null rather than an empty array, so callers must check for null.
		assertNull(BFSStringUtilities.getUTF32LEBytes(""));
		assertNull(BFSStringUtilities.stringFromUTF32LEBytes(null));
		assertNull(BFSStringUtilities.stringFromUTF32LEBytes(new byte[0]));
	}
}
