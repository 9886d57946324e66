package com.alvador.ninjumpmod.j3.utils;

import android.content.Context;

public class DisplayUtils {

	/**
	 * Converts density-independent pixels to pixels on this screen, rounded to the nearest pixel.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 is 4.5, giving 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
