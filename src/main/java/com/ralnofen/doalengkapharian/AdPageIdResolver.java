/*
 * Maps a screen to its ad page id by looking up its class name in a string array resource.
 */
package com.ralnofen.doalengkapharian;

import android.app.Activity;

import java.util.Arrays;

/**
 * The ad page id of a screen: its position in R.array.activity_000_classes, -1 when not listed.
 */
public final class AdPageIdResolver {
	private AdPageIdResolver() {
	}

	public static int resolve(Activity activity) {
		// indexOf compares full class names and returns the first match; with entries a.Home and
		// a.Audio, the screen a.Audio gets 1.
		return Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes))
				.indexOf(activity.getClass().getName());
	}
}
