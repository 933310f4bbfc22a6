/*
 * Configures Glide for this app: image decoding prefers the ARGB_8888 pixel format, four bytes per
 * pixel, and no custom components are registered.
 */
package com.ralnofen.doalengkapharian;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
	        builder.setDecodeFormat(
	        		DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}

}
