/*
 * Gets the app name from the string id behind the application label.
 */
package com.ralnofen.doalengkapharian;

import android.content.Context;

/**
 * The app's name, looked up through the string resource of the application's label.
 */
public final class AppStrings {

    private AppStrings() {
    }

    public static int getAppNameIndex(Context context) {
        // labelRes is 0 when the label is not a string resource, and getAppName cannot look up 0.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int index) {
        return context.getString(index);
    }
}
