package com.eltanix.bf_ui;

import android.graphics.Color;

import com.eltanix.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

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

	@Test
	public void pixelsAreFlippedForGLAndDrawnInThePreparedTypeface() {
		// Pixels are only drawn with Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE).
		assumeTrue(ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE);
		int[] rows = inkedRows(render(".", false, false));
		assertTrue("a full stop sits on the baseline, so flipped it is near row 0", rows[1] < 20);

		long sans = inkedRows(render("Wide Type", false, false))[2];
		long sansBold = inkedRows(render("Wide Type", false, true))[2];
		long serif = inkedRows(render("Wide Type", true, false))[2];
		assertNotEquals(sans, sansBold);
		assertNotEquals(sans, serif);
		assertNotEquals(serif, sansBold);
	}

	private static byte[] render(String text, boolean serif, boolean bold) {
		TextRenderingParams params = new TextRenderingParams(text, 200, 40, 0, 0f, 1, 1, 1, Color.WHITE, 0, 0);
		params.setOutputAlphaOnly();
		if (serif) {
			params.setUseSerif();
		}
		if (bold) {
			params.setUseBold();
		}
		return TextRendering.renderText(TextRendering.prepareToRenderText(params).getRenderHandle());
	}

	/** First and last row with ink in a 200-pixel-wide alpha image, and the total alpha. */
	private static int[] inkedRows(byte[] alpha) {
		int[] found = {-1, -1, 0};
		for (int i = 0; i < alpha.length; i++) {
			if (alpha[i] != 0) {
				found[0] = found[0] < 0 ? i / 200 : found[0];
				found[1] = i / 200;
				found[2] += alpha[i] & 0xff;
			}
		}
		return found;
	}
}
