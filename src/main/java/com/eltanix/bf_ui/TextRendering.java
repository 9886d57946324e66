/*
 * Measures and rasterizes a block of text into a raw byte image in two calls. prepareToRenderText
 * searches for the largest line height at which the wrapped text fits the line limit at the scaled
 * width. It stores the derived font point, image size, colors and outline width under a new
 * integer handle in a static map, and returns the sizes. renderText(handle) removes those
 * parameters and lays the text out again, ellipsizing it if it still overflows. It then draws the
 * text vertically flipped onto a bitmap with an optional stroke outline and copies the pixels out
 * as RGBA or alpha-only bytes.
 */
package com.eltanix.bf_ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.eltanix.bf_core.debug.BFSDebug;

import java.text.Bidi;
import java.util.HashMap;
import java.util.Map;

public class TextRendering 
{
	/**
	 * Next handle to give out; it is incremented after each successful prepare, so handles start
	 * at 0.
	 */
	private static int s_calculatedParamsHandle = 0;
	/**
	 * Prepared parameters keyed by render handle. An entry stays here from prepareToRenderText
	 * until renderText removes it, so each handle renders at most once.
	 */
	private static Map<Integer, TextRenderCalculatedParams> s_calculatedRenderParams = new HashMap<Integer, TextRenderCalculatedParams>();
	
	/**
	 * Bytes per output pixel, 1 for alpha-only and 4 for RGBA; also multiplied by 8 to report bits
	 * per pixel.
	 */
	private static final int PIXEL_STRIDE_ALPHA        = 1;
	private static final int PIXEL_STRIDE_RGBA         = 4;
	
	/**
	 * Output of calculateLineParams: the font size for one candidate line height and how many
	 * lines the text wraps to at that size.
	 */
	static class LineParams
	{
		public float fontPoint;
		public int   lineCount;
	};
	
	/**
	 * Maps the two flags to one of four system typefaces: serif or sans-serif family, in bold or
	 * normal style.
	 */
	private static Typeface getTypeface(boolean useSerif, boolean useBold)
	{
		Typeface	typeFace = null;

		if (useSerif)
		{
			if (useBold)
			{
				typeFace = Typeface.create("serif", Typeface.BOLD);
			}
			else
			{
				typeFace = Typeface.create("serif", Typeface.NORMAL);
			}
		}
		else
		{
			if (useBold)
			{
				typeFace = Typeface.create("sans-serif", Typeface.BOLD);
			}
			else
			{
				typeFace = Typeface.create("sans-serif", Typeface.NORMAL);
			}
		}

		return typeFace;
	}
	
	/**
	 * Measures the font at text size 1, where ascent (negative, hence the sign flip) plus descent
	 * plus leading gives line height per point; dividing the wanted height by it gives the size.
	 * For example, a sum of 1.2 with a 24 px line gives size 20.
	 */
	private static float getFontPoint(float lineHeight, Typeface typeFace)
	{
		TextPaint fontSizePaint = new TextPaint();
		
		fontSizePaint.setTextSize(1.f);
		fontSizePaint.setTypeface(typeFace);
					
		Paint.FontMetrics fontMetrics = fontSizePaint.getFontMetrics();
		
		float fontHeight = 0.f;
		
		fontHeight += -fontMetrics.ascent;
		fontHeight += fontMetrics.descent;
		fontHeight += fontMetrics.leading;

		return lineHeight / fontHeight;
	}
	
	/**
	 * Layout's NORMAL and OPPOSITE follow the paragraph direction, so left and right are turned
	 * into whichever one lands on that physical side. Bidi detects the base direction, defaulting
	 * to left-to-right. For right-to-left text, left becomes OPPOSITE and right becomes NORMAL.
	 * Any value other than left or center is treated as right.
	 */
	private static Layout.Alignment calculateAlignment(TextRenderingParams params)
	{
		Layout.Alignment alignment  = Layout.Alignment.ALIGN_CENTER;
		
		if (params.m_alignment != TextRenderingParams.TEXT_RENDERING_ALIGNMENT_CENTER) 
		{
			Bidi bidi = new Bidi(params.m_text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			
			int bidiBaseLevel = bidi.getBaseLevel();
			
			if (params.m_alignment == TextRenderingParams.TEXT_RENDERING_ALIGNMENT_LEFT) 
			{
				if (bidiBaseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT)
				{
					alignment = Layout.Alignment.ALIGN_NORMAL;
				} 
				else 
				{
					alignment = Layout.Alignment.ALIGN_OPPOSITE;
				}
			} 
			else 
			{ 
				// right alignment
				if (bidiBaseLevel == Bidi.DIRECTION_LEFT_TO_RIGHT)
				{
					alignment = Layout.Alignment.ALIGN_OPPOSITE;
				}
				else
				{
					alignment = Layout.Alignment.ALIGN_NORMAL;
				}
			}
		}
		
		return alignment;
	}
	
	/**
	 * The outline takes outlinePercentage of the line height at both top and bottom, so the glyphs
	 * get the rest: a 40 px line with 0.1 gives a 4 px outline and a font sized for 32 px. Returns
	 * false after logging when the font point is zero or below, for example when the percentage is
	 * 0.5 or more.
	 */
	private static boolean calculateLineParams(TextRenderCalculatedParams p_calculatedParams, TextRenderingParams p_params, TextPaint paint, LineParams lineParams, float lineHeight)
	{
		final boolean valid = true;
		
		float  outlineWidth = lineHeight * p_params.m_outlinePercentage;
		float adjustedLineHeight = lineHeight - (2.f * outlineWidth);
				
		lineParams.fontPoint = getFontPoint(adjustedLineHeight, p_calculatedParams.m_typeFace);
		
		if (lineParams.fontPoint <= 0)
		{		
			BFSDebug.e("TextRendering: calculated font point is invalid. Aborting preparation for font rendering.");
			return !valid;
		}
		
		// Setup the static layout for the text
		
		paint.setTextSize(lineParams.fontPoint);
		
		// The spacing multiplier 1 + outline percentage matches the space the outline adds to each
		// line.
		// renderText wraps inside the outline on the left and right, so the lines are counted there too.
		StaticLayout layout = new StaticLayout(p_params.m_text, paint, p_calculatedParams.m_imageWidth - 2 * (int)Math.ceil(outlineWidth), p_calculatedParams.m_alignment, 1.0f + p_params.m_outlinePercentage, 0.0f, true);
		lineParams.lineCount = layout.getLineCount();
				
		return valid;
	}
	
	/**
	 * On any sizing failure the result returns with every field still zero, and nothing is stored
	 * in the map.
	 */
	public static TextRenderPrepareResult prepareToRenderText(TextRenderingParams p_params)
	{
		TextRenderPrepareResult result = new TextRenderPrepareResult();
		
		result.m_imageWidth  = 0;
		result.m_imageHeight = 0;
		result.m_renderWidth = 0;
		result.m_renderHeight = 0;
		result.m_bitsPerPixel = 0;
		result.m_renderHandle = 0;
		
		TextRenderCalculatedParams  calculatedParams  = new TextRenderCalculatedParams();
		
		calculatedParams.m_text = p_params.m_text;
		calculatedParams.m_fontColor = p_params.m_fontColor;
		calculatedParams.m_outlineColor = p_params.m_outlineColor;
		calculatedParams.m_maxLines = p_params.m_maxLines;
		calculatedParams.m_alignment = calculateAlignment(p_params);
		// Pixel width is the logical line width times the x content scale, rounded up; 100 × 2.5
		// gives 250.
		calculatedParams.m_imageWidth = (int)Math.ceil(p_params.m_lineWidth * p_params.m_xContentScale);
		calculatedParams.m_outlinePercentage = p_params.m_outlinePercentage;
		
		calculatedParams.m_pixelStride = PIXEL_STRIDE_RGBA;
		
		if( p_params.m_renderingOptions.contains(TextRenderingOptions.OutputAlphaOnly) )
		{
			calculatedParams.m_pixelStride = PIXEL_STRIDE_ALPHA;
		}
		
		boolean useSerif = p_params.m_renderingOptions.contains(TextRenderingOptions.UseSerifFont);
		boolean useBold = p_params.m_renderingOptions.contains(TextRenderingOptions.UseBold);
		
		calculatedParams.m_typeFace = getTypeface(useSerif, useBold);
		
		TextPaint paint = new TextPaint();
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(p_params.m_fontColor);
		paint.setTypeface(calculatedParams.m_typeFace);
		
		// begin binary search		
		float upperLineHeight = p_params.m_lineHeight * p_params.m_yContentScale;
		float lowerLineHeight = p_params.m_minLineHeight * p_params.m_yContentScale;
		float lineHeight = 0;
				
		int   lineCount = 0;
		float fontPoint = 0.f;
		
		LineParams lineParams = new LineParams();
		
		// The search runs only when the scaled range spans at least one pixel and a positive
		// minimum was given; otherwise the font is sized once at the full line height. Each step
		// halves the range until it is under a pixel. From 20 to 40 that takes five steps: 20, 10,
		// 5, 2.5, 1.25, then 0.625.
		if ((upperLineHeight - lowerLineHeight) >= 1.0 && p_params.m_minLineHeight > 0)
		{
			while ((upperLineHeight - lowerLineHeight) >= 1.0)
			{
				// Midpoint of the current range; with lower 20 and upper 40 this tries 30.
				lineHeight = (upperLineHeight - lowerLineHeight) / 2.0f + lowerLineHeight;
							
				if (calculateLineParams(calculatedParams, p_params, paint, lineParams, lineHeight) == false)
				{
					return result;
				}
				
				lineCount = lineParams.lineCount;
								
				if (lineCount <= calculatedParams.m_maxLines)
				{
					lowerLineHeight = lineHeight;
				}
				else
				{
					// Assign lineHeight to upper bounds. Iterate for too many lines
					upperLineHeight = lineHeight;
				}
			}

			// The font point and line count are those of lowerLineHeight, the largest height known to fit.
			if (calculateLineParams(calculatedParams, p_params, paint, lineParams, lowerLineHeight) == false)
			{
				return result;
			}

			fontPoint = lineParams.fontPoint;
			// If even the minimum height overflows, lower never moves and the count is capped at
			// m_maxLines, leaving renderText to ellipsize the rest.
			lineCount = Math.min(lineParams.lineCount, calculatedParams.m_maxLines);
		}
		else
		{
			if (calculateLineParams(calculatedParams, p_params, paint, lineParams, upperLineHeight) == false)
			{
				return result;
			}
						
			fontPoint = lineParams.fontPoint;
			lineCount = lineParams.lineCount;
			// The count is capped here too, so the image holds at most m_maxLines lines and
			// renderText shortens the overflowing text.
			if (lineCount > calculatedParams.m_maxLines)
			{
				lineCount = calculatedParams.m_maxLines;
			}

			// The font was sized for the full line height, so the image must use it too
			lowerLineHeight = upperLineHeight;
		}
		
		// The font point, line count and image height all belong to lowerLineHeight.
		calculatedParams.m_fontPoint = fontPoint;
		// Whole lines at the chosen height, rounded up: 3 lines at 25.5 px give ceil(76.5) = 77.
		calculatedParams.m_imageHeight = (int)Math.ceil(lineCount * lowerLineHeight);						
		// Rounded up the same way as the wrap width in calculateLineParams for this same height,
		// so renderText wraps at the width the lines were counted at. For example, 0.1 × 25.5 =
		// 2.55 becomes 3.
		calculatedParams.m_outlineWidth = (int)Math.ceil(p_params.m_outlinePercentage * lowerLineHeight);
	
		// Fill out result
		result.m_imageWidth = calculatedParams.m_imageWidth;
		result.m_imageHeight = calculatedParams.m_imageHeight;
		// Render sizes are in unscaled units: the height divides the pixel height back by the y
		// scale, so 77 px at scale 2 gives ceil(38.5) = 39.
		result.m_renderWidth = (int)Math.ceil(p_params.m_lineWidth);
		result.m_renderHeight = (int)Math.ceil(calculatedParams.m_imageHeight / p_params.m_yContentScale);
		result.m_bitsPerPixel = calculatedParams.m_pixelStride * 8;
		// Post-increment, so the first successful prepare returns handle 0.
		result.m_renderHandle = s_calculatedParamsHandle++;
		
		s_calculatedRenderParams.put(result.m_renderHandle, calculatedParams);
		
		return result;
	}
	
	/**
	 * Returns null after logging for a handle not in the map, including one already rendered. The
	 * buffer is row-major, imageWidth × imageHeight × stride bytes.
	 */
	public static byte[] renderText(int renderHandle)
	{
		byte[] imageBuffer = null;
		
		if (s_calculatedRenderParams.containsKey(renderHandle) == false)
		{
			BFSDebug.e("TextRendering: invlid render handle.  Aborting renderText.");
			
			return imageBuffer;
		}
		
		TextRenderCalculatedParams params = s_calculatedRenderParams.remove(renderHandle);
		
		Typeface	typeFace = params.m_typeFace;

		TextPaint paint = new TextPaint();
		
		paint.setTextSize(params.m_fontPoint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(params.m_fontColor);
		paint.setTypeface(typeFace);
		paint.setAntiAlias(true);

		// The text is drawn shifted right by the outline width, so it wraps that much inside each side.
		int layoutWidth = params.m_imageWidth - (params.m_outlineWidth * 2);
		StaticLayout layout = new StaticLayout(params.m_text, paint, layoutWidth, params.m_alignment, 1.0f + params.m_outlinePercentage, 0.0f, true);
		// The prepare step may cap the line count while the text still wraps to more lines, so the
		// text is shortened to fit the image instead of being cut off.
		if (layout.getLineCount() > params.m_maxLines )
		{
			// Ellipsize and re-create to fit allowed lines
			String text;
			// A single allowed line means the whole text is ellipsized to one line width.
			if (params.m_maxLines == 1)
			{
				CharSequence in = params.m_text;
				CharSequence out = TextUtils.ellipsize(in, paint, layoutWidth, TextUtils.TruncateAt.END);
				text = out.toString();
			}
			else
			{
				// This implementation of multi-line Ellipsis will cut off chars if they cross lines but are padded with spaces
				int endIndexOfNonTruncatedText = layout.getLineEnd(params.m_maxLines - 2);
				
				String untruncatedSubString = params.m_text.subSequence(0, endIndexOfNonTruncatedText).toString();

				CharSequence in = params.m_text.subSequence(endIndexOfNonTruncatedText, params.m_text.length());
				CharSequence out = TextUtils.ellipsize(in, paint, layoutWidth, TextUtils.TruncateAt.END);
				String truncatedSubString = out.toString();
				
				text = untruncatedSubString + truncatedSubString;
			}

			layout = new StaticLayout(text, paint, layoutWidth, params.m_alignment, 1.0f + params.m_outlinePercentage, 0.0f, true);
		}

		Bitmap	imageBacking;

		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		
		// ALPHA_8 keeps only coverage, matching the one-byte output.
		if (params.m_pixelStride == PIXEL_STRIDE_ALPHA)
		{
			config = Bitmap.Config.ALPHA_8;
		}
		
		imageBacking = Bitmap.createBitmap(params.m_imageWidth, params.m_imageHeight, config);

		Canvas	canvas = new Canvas(imageBacking);

		// Flip the canvas vertically and offset by the outline width
		canvas.scale(1.f, -1.f);
		// After scale(1, -1) the y axis points up, so translating by -imageHeight brings the
		// drawing back into the bitmap with the first text line at the bottom rows. The x shift
		// keeps the left half of the stroke inside the image.
		canvas.translate(params.m_outlineWidth, -params.m_imageHeight);
		
		// The stroke pass in the outline color is drawn first and the fill pass on top, so the
		// fill covers the inner half of the stroke.
		if (params.m_outlineWidth > 0)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(params.m_outlineColor);
			paint.setStrokeWidth(params.m_outlineWidth * 2); // Center of the stroke is dead center of the path, so the outer half makes up the "outline"
			layout.draw(canvas);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(params.m_fontColor);
		}

		layout.draw(canvas);
		
		// Allocate final buffer and transfer data
		imageBuffer = new byte[params.m_imageWidth * params.m_imageHeight * params.m_pixelStride];
		
		if (params.m_pixelStride == PIXEL_STRIDE_ALPHA)
		{
			int pixelIndex = 0;
					
			for (int yScan = 0; yScan < params.m_imageHeight; ++yScan)
			{
				for (int xScan = 0; xScan < params.m_imageWidth; ++xScan)
				{
					// Row-major offset: with width 250 and stride 4, pixel (2, 1) starts at byte
					// (250 + 2) × 4 = 1008.
					pixelIndex = (params.m_imageWidth * yScan + xScan) * params.m_pixelStride;

					int color = imageBacking.getPixel(xScan, yScan);

					// The 0–255 alpha is cast to a byte, so values above 127 read back negative as
					// signed Java bytes.
					imageBuffer[pixelIndex + 0] = (byte)Color.alpha(color);
				}
			}
		}
		else // RGBA
		{
			int pixelIndex = 0;
			
			for (int yScan = 0; yScan < params.m_imageHeight; ++yScan)
			{
				for (int xScan = 0; xScan < params.m_imageWidth; ++xScan)
				{
					pixelIndex = (params.m_imageWidth * yScan + xScan) * params.m_pixelStride;

					int color = imageBacking.getPixel(xScan, yScan);

					// Bytes are written in R, G, B, A order rather than the ARGB packing of
					// getPixel's int.
					imageBuffer[pixelIndex + 0] = (byte)Color.red(color);
					imageBuffer[pixelIndex + 1] = (byte)Color.green(color);
					imageBuffer[pixelIndex + 2] = (byte)Color.blue(color);
					imageBuffer[pixelIndex + 3] = (byte)Color.alpha(color);
				}
			}
		}
		
		return imageBuffer;
	}
}
