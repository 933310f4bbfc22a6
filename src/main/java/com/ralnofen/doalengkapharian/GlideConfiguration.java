package com.ralnofen.doalengkapharian;

import com.ralnofen.doalengkapharian.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
	        // Prefers full 8-bit-per-channel ARGB decoding over lower-memory formats.
	        builder.g =
	        		DecodeFormat.PREFER_ARGB_8888;
	}

}
