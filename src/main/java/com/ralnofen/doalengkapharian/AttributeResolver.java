/*
 * Looks up values in themes. getThemeResId fills the static resources field that getAttributeResId
 * depends on, so it must be called first; the other methods read the given context's theme or
 * style directly. The two color helpers derive a readable icon color from a background and blend
 * the two for dimmed states.
 */
package com.ralnofen.doalengkapharian;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads themes: an activity's theme, attributes of a theme or style, and colors made from them.
 */
public final class AttributeResolver {

	/** The app's resources, taken by getThemeResId for the themes that it returns. */
	private static Resources resources;

	private AttributeResolver() {
	}

	/** The theme of the named activity of this app, or the app's theme when it sets none. */
	public static int getThemeResId(Context context, String className) {
		// Stored for getAttributeResId; the application context's resources outlive the calling
		// context.
		resources = context.getApplicationContext().getResources();
		try {
			// getThemeResource is 0 when the activity entry sets no theme, which falls through to
			// the application theme.
			final int theme = context.getPackageManager()
					.getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
			if (theme != 0) {
				return theme;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// not listed: the app's theme applies
		}
		return context.getApplicationInfo().theme;
	}

	/** The resource id that attr names in the theme from getThemeResId, or 0. */
	public static int getAttributeResId(int themeResId, int attr) {
		// A new theme is made on each call, so styles applied here never reach other themes;
		// resources is still null until getThemeResId has run.
		final Resources.Theme theme = resources.newTheme();
		theme.applyStyle(themeResId, true);
		final TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		// 0 when the style does not set attr.
		final int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	/** The resource id that attr names in the context's theme, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// 0 when the theme lacks attr.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colorPrimary of a style. */
	public static int resolveThemeColor(Context context, int styleResId) {
		final TypedArray values = context.obtainStyledAttributes(styleResId, new int[] { R.attr.colorPrimary });
		// Black when the style does not set colorPrimary.
		final int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	/** The color that attr names in the context's theme. */
	public static int resolveColor(Context context, int attr) {
		final TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// data stays 0 when attr is not in the theme, because the TypedValue is new.
		return value.data;
	}

	/** Black on light colors, white on dark ones. */
	public static int toIconColor(int background) {
		// Weighted brightness from 0 to 1; for example (33,150,243) gives (9.87+88.05+27.70)/255 ≈
		// 0.49, so icons are white, while (255,235,59) gives ≈ 0.87, so icons are black.
		final double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
				+ 0.114 * Color.blue(background)) / 255;
		return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
	}

	/** Halfway between color and the icon color, for indicators that are off. */
	public static int toDimmedColor(int color, int iconColor) {
		// Each channel is halved with integer division and the result is opaque; red (255,0,0)
		// blended with white gives (255,127,127).
		return Color.rgb((Color.red(color) + Color.red(iconColor)) / 2,
				(Color.green(color) + Color.green(iconColor)) / 2,
				(Color.blue(color) + Color.blue(iconColor)) / 2);
	}
}
