/*
 * Tests TextRendering's two-step path: prepareToRenderText turns a TextRenderingParams into a
 * result carrying image size, render size, bits per pixel and a handle, and renderText turns that
 * handle into a byte array. The tests check these sizes in RGBA and alpha-only output, that a
 * handle renders only once and an unknown handle gives null, that ink appears in the font colour
 * or as alpha, that the font kept for a handle wraps within the line limit, and that an outline
 * keeps the fill inside the image.
 */
package com.eltanix.bf_ui;

import android.graphics.Color;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.eltanix.testing.AppTestCase;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The engine prepares text, then has it rendered once into a GL-ready buffer. */
public class TextRenderingTest extends AppTestCase {
	@Test
	public void preparedTextFitsItsLinesAndRendersOnceIntoAByteBuffer() {
		TextRenderingParams params = new TextRenderingParams("Hello ninja, jump over the walls", 100, 24, 10, 0.1f, 2, 2, 2,
				Color.WHITE, Color.BLACK, TextRenderingParams.TEXT_RENDERING_ALIGNMENT_CENTER);
		TextRenderPrepareResult prepared = TextRendering.prepareToRenderText(params);
		// The image is expected at twice the requested width of 100. The render size is half the
		// image, with height rounded up by integer division: a 47-row image gives (47 + 1) / 2 =
		// 24.
		assertEquals(200, prepared.getImageWidth());
		// Height is only bounded, at most 2 * 48 = 96 rows, because the exact value depends on how
		// the text wraps.
		assertTrue(prepared.getImageHeight() > 0 && prepared.getImageHeight() <= 2 * 48);
		assertEquals(100, prepared.getRenderWidth());
		assertEquals((prepared.getImageHeight() + 1) / 2, prepared.getRenderHeight());
		assertEquals(32, prepared.getBitsPerPixel());
		byte[] rgba = TextRendering.renderText(prepared.getRenderHandle());
		// Four bytes per pixel, matching the 32 bits per pixel asserted above.
		assertEquals(prepared.getImageWidth() * prepared.getImageHeight() * 4, rgba.length);
		// A second render of the same handle gives null, so each handle is usable once; -1 stands
		// for a handle that was never issued.
		assertNull(TextRendering.renderText(prepared.getRenderHandle()));
		assertNull(TextRendering.renderText(-1));

		TextRenderingParams alphaOnly = new TextRenderingParams("Hi", 50, 30, 0, 0f, 1, 1, 1, Color.RED, 0, 7);
		// Alpha-only output is asserted as 8 bits and one byte per pixel, 50 * 30 = 1500 bytes,
		// with the image width not doubled.
		alphaOnly.setOutputAlphaOnly();
		TextRenderPrepareResult alpha = TextRendering.prepareToRenderText(alphaOnly);
		assertEquals(8, alpha.getBitsPerPixel());
		assertEquals(50 * 30, TextRendering.renderText(alpha.getRenderHandle()).length);
	}

	@Test
	public void renderedBytesHoldInkInTheFontColourOrAsAlpha() {
		TextRenderingParams params = new TextRenderingParams("NINJA", 100, 30, 0, 0f, 1, 1, 1, 0xFF20C040, 0, 0);
		byte[] rgba = TextRendering.renderText(TextRendering.prepareToRenderText(params).getRenderHandle());
		boolean inked = false;
		for (int i = 0; i < rgba.length; i += 4) {
			// Bytes are in R, G, B, A order, so 0xFF20C040 must appear as 0x20, 0xC0, 0x40, 0xFF.
			// Java bytes are signed, so the values above 0x7F are compared as (byte) casts.
			inked |= rgba[i] == 0x20 && rgba[i + 1] == (byte) 0xC0 && rgba[i + 2] == 0x40 && rgba[i + 3] == (byte) 0xFF;
		}
		assertTrue(inked);

		params.setOutputAlphaOnly();
		byte[] alpha = TextRendering.renderText(TextRendering.prepareToRenderText(params).getRenderHandle());
		int ink = 0;
		for (byte a : alpha) {
			// OR-ing every alpha byte gives non-zero as soon as any pixel holds ink.
			ink |= a;
		}
		assertTrue(ink != 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void textThatFitsAtASmallerFontKeepsThatFontAndIsNotCut() throws Exception {
		TextRenderingParams params = new TextRenderingParams("Collect ten scrolls to open the hidden dojo", 100, 20, 5, 0f, 2, 2, 3,
				Color.WHITE, 0, TextRenderingParams.TEXT_RENDERING_ALIGNMENT_LEFT);
		int handle = TextRendering.prepareToRenderText(params).getRenderHandle();
		// Reads TextRendering's private static map through reflection to get the parameters kept
		// for this handle; renaming that field breaks the test.
		Field prepared = TextRendering.class.getDeclaredField("s_calculatedRenderParams");
		prepared.setAccessible(true);
		TextRenderCalculatedParams kept = ((Map<Integer, TextRenderCalculatedParams>) prepared.get(null)).get(handle);
		// Rebuilds the layout independently of TextRendering, from the kept font size, typeface,
		// image width and alignment, to count its lines.
		TextPaint paint = new TextPaint();
		paint.setTextSize(kept.m_fontPoint);
		paint.setTypeface(kept.m_typeFace);
		// renderText cuts the text when its kept font needs more than maxLines lines
		assertTrue(new StaticLayout(params.m_text, paint, kept.m_imageWidth, kept.m_alignment, 1f, 0f, true).getLineCount() <= 3);
	}

	@Test
	public void outlinedLinesThatFillTheWidthStayInsideTheImage() {
		// 30 px lines with a 10% outline: 3 px of outline, so the red fill must end 3 px before the edge
		TextRenderingParams params = new TextRenderingParams("Jump from wall to wall and never touch the ground", 100, 30, 0, 0.1f, 1, 1, 3,
				Color.RED, Color.BLUE, TextRenderingParams.TEXT_RENDERING_ALIGNMENT_LEFT);
		TextRenderPrepareResult prepared = TextRendering.prepareToRenderText(params);
		byte[] rgba = TextRendering.renderText(prepared.getRenderHandle());
		int right = -1;
		for (int i = 0; i < rgba.length; i += 4) {
			// A pixel counts as red fill when red > 200, blue < 50 and alpha > 200; & 0xFF reads
			// the signed bytes as 0 to 255, and the blue test keeps outline pixels out.
			if ((rgba[i] & 0xFF) > 200 && (rgba[i + 2] & 0xFF) < 50 && (rgba[i + 3] & 0xFF) > 200) {
				// (i / 4) % 100 is the pixel's column, which assumes the image is 100 pixels wide.
				right = Math.max(right, (i / 4) % 100);
			}
		}
		// The fill may reach column 96 at most, since 100 - 3 = 97; anything at 97 or beyond means
		// the outline was cut at the right edge.
		assertTrue("fill reaches column " + right, right >= 0 && right < 100 - 3);
	}
}
