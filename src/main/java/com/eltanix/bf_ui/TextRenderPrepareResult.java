/*
 * Holds sizes, bits per pixel and a render handle in public fields. Each getter returns its field
 * unchanged, so a field and its getter always agree.
 */
package com.eltanix.bf_ui;

public class TextRenderPrepareResult
{
  	public int m_imageWidth;
	public int m_imageHeight;
	public int m_renderWidth;
	public int m_renderHeight;
	public int m_bitsPerPixel;
	public int m_renderHandle;
      
	public int getImageWidth()
	{
	   return m_imageWidth;
	}
      
 	public int getImageHeight()
	{
		return m_imageHeight;
	}
	
 	public int getRenderWidth()
	{
		return m_renderWidth;
	}
	
 	public int getRenderHeight()
	{
		return m_renderHeight;
	}
	
 	public int getBitsPerPixel()
	{
		return m_bitsPerPixel;
	}
	
 	public int getRenderHandle()
	{
		return m_renderHandle;
	}
}
