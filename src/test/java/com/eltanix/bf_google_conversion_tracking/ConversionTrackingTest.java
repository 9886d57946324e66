package com.eltanix.bf_google_conversion_tracking;

import com.alvador.ninjump.GameActivity;
import com.eltanix.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

public class ConversionTrackingTest extends AppTestCase {

	@Test
	public void conversionIsReported() {
		Robolectric.buildActivity(GameActivity.class).setup();
		ConversionTracking.TrackConversion("conv-123");

		assertEquals("reportWithConversionId(com.alvador.ninjump, conv-123, null, null, false)",
				ShadowLog.getLogsForTag("DoubleClickConversionReporter").get(0).msg);
	}
}
