package com.eltanix.bf_ui;

import android.graphics.Color;

import com.eltanix.testing.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 11: the engine prepares text, then has it rendered once into a GL-ready buffer. */
public class TextRenderingTest extends AppTestCase {
	@Test
	public void preparedTextFitsItsLinesAndRendersOnceIntoAByteBuffer() {
		TextRenderingParams params = new TextRenderingParams("Hello ninja, jump over the walls", 100, 24, 10, 0.1f, 2, 2, 2,
				Color.WHITE, Color.BLACK, TextRenderingParams.TEXT_RENDERING_ALIGNMENT_CENTER);
		TextRenderPrepareResult prepared = TextRendering.prepareToRenderText(params);
		assertEquals(200, prepared.getImageWidth());
		assertTrue(prepared.getImageHeight() > 0 && prepared.getImageHeight() <= 2 * 48);
		assertEquals(100, prepared.getRenderWidth());
		assertEquals((prepared.getImageHeight() + 1) / 2, prepared.getRenderHeight());
		assertEquals(32, prepared.getBitsPerPixel());
		byte[] rgba = TextRendering.renderText(prepared.getRenderHandle());
		assertEquals(prepared.getImageWidth() * prepared.getImageHeight() * 4, rgba.length);
		assertNull(TextRendering.renderText(prepared.getRenderHandle()));
		assertNull(TextRendering.renderText(-1));

		TextRenderingParams alphaOnly = new TextRenderingParams("Hi", 50, 30, 0, 0f, 1, 1, 1, Color.RED, 0, 7);
		alphaOnly.setOutputAlphaOnly();
		TextRenderPrepareResult alpha = TextRendering.prepareToRenderText(alphaOnly);
		assertEquals(8, alpha.getBitsPerPixel());
		assertEquals(50 * 30, TextRendering.renderText(alpha.getRenderHandle()).length);
	}
}
