/*
 * Flags set on the rendering parameters to choose typeface and output format.
 */
package com.eltanix.bf_ui;

enum TextRenderingOptions 
{
	RenderOutline,
	UseSerifFont,
	UseBold,
	OutputAlphaOnly,
}
