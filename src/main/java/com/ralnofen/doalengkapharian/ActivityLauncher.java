/*
 * Opens a screen of this app from its fully qualified class name.
 */
package com.ralnofen.doalengkapharian;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity of this app by its class name.
 */
public final class ActivityLauncher {
	private ActivityLauncher() {
	}

	public static void start(Activity activity, String className) {
		// setClassName pairs the name with this app's package, so the class must be declared in
		// the manifest or startActivity throws ActivityNotFoundException.
		activity.startActivity(new Intent().setClassName(activity, className));
	}
}
