/*
 * Holds public fields that describe one text render: the text, alignment, typeface, font and
 * outline settings, colours and the target image size.
 */
package com.eltanix.bf_ui;

import android.graphics.Typeface;
import android.text.Layout;

public class TextRenderCalculatedParams
{
	public Layout.Alignment m_alignment;
	public Typeface m_typeFace;
	public int m_imageWidth;
	public int m_imageHeight;
	public int m_pixelStride;
	public int m_maxLines;
	public int m_fontColor;
	public int m_outlineColor;
	public String m_text;
	public float m_outlinePercentage;
	public float m_fontPoint;
	public int m_outlineWidth;
}
