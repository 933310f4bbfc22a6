package com.ralnofen.doalengkapharian;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: leaves the ad layout empty.
 */
public final class AdBannerLoader {
	private AdBannerLoader() {
	}

	public static void load(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
	}
}
