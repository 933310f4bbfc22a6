/*
 * These shared static limits hold 2048 by 2048 until MaxTextureSizeLinearLayout writes the
 * measured values.
 */
package com.ralnofen.doalengkapharian;

/**
 * The largest bitmap that the hardware canvas draws, once MaxTextureSizeLinearLayout has read it.
 */
public final class TextureLimits {
	public static int maxBitmapWidth = 2048;
	public static int maxBitmapHeight = 2048;

	private TextureLimits() {
	}
}
