// Stand-in for the ad service, which is not part of this app's build: it leaves the ad layout empty.
package com.ralnofen.doalengkapharian;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestarted() {
    }
}
