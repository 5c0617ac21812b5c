package com.mivorio.dev241078.app883936;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is an outside service and is not rebuilt here: it loads
 * nothing and leaves the ad area empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
