/*
 * Holds the inputs for one text rendering request: the text, logical line width and height bounds,
 * and the outline size as a fraction of line height. It also holds the x and y content scales, the
 * line limit, the colors, the alignment and an option set. The constructor starts with no options,
 * and each setter adds one. TextRendering reads the public fields directly.
 */
package com.eltanix.bf_ui;

import com.eltanix.bf_core.debug.BFSDebug;

import java.util.EnumSet;

public class TextRenderingParams 
{
	public static final int TEXT_RENDERING_ALIGNMENT_LEFT = 0;
	public static final int TEXT_RENDERING_ALIGNMENT_CENTER = 1;
	public static final int TEXT_RENDERING_ALIGNMENT_RIGHT = 2;
	
	public String m_text;
	public float         m_lineWidth;
	public float         m_lineHeight;
	public float			m_minLineHeight;
	public float         m_outlinePercentage;
	public float         m_xContentScale;
	public float         m_yContentScale;
	public int               m_maxLines;
	public int               m_fontColor;
	public int               m_outlineColor;
	public EnumSet<TextRenderingOptions> m_renderingOptions;
	public int               m_alignment;
	
	/**
	 * Line heights are logical units that prepareToRenderText multiplies by the y content scale; a
	 * minimum height of zero or less turns off the fitting search. An alignment outside 0–2 is
	 * logged and replaced with left.
	 */
	public TextRenderingParams( String p_text, float p_lineWidth, float p_lineHeight, float p_minLineHeight, float p_outlinePercentage, float p_xContentScale, float p_yContentScale, int p_maxLines, int p_fontColor, int p_outlineColor, int p_alignment)
	{
		m_text = p_text;
		m_lineWidth = p_lineWidth;
		m_lineHeight = p_lineHeight;
		m_minLineHeight = p_minLineHeight;
		m_outlinePercentage = p_outlinePercentage;
		m_xContentScale = p_xContentScale;
		m_yContentScale = p_yContentScale;
		m_maxLines = p_maxLines;
		m_fontColor = p_fontColor;
		m_outlineColor = p_outlineColor;
		m_renderingOptions = EnumSet.noneOf(TextRenderingOptions.class);
		
		if( p_alignment >= 0 && p_alignment <= TEXT_RENDERING_ALIGNMENT_RIGHT )
		{
			m_alignment = p_alignment;
		}
		else
		{
			m_alignment = TEXT_RENDERING_ALIGNMENT_LEFT;
								
			BFSDebug.e("TextRenderingParams. invalid alignment value: " + p_alignment + " Defaulting to left alignment");
		}
	}
	
	public void setRenderOutline()
	{
		m_renderingOptions.add(TextRenderingOptions.RenderOutline);
	}
	
	public void setUseSerif()
	{
		m_renderingOptions.add(TextRenderingOptions.UseSerifFont);
	}
	
	public void setUseBold()
	{
		m_renderingOptions.add(TextRenderingOptions.UseBold);
	}
	
	public void setOutputAlphaOnly()
	{
		m_renderingOptions.add(TextRenderingOptions.OutputAlphaOnly);
	}
}
