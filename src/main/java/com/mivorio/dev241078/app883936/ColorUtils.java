package com.mivorio.dev241078.app883936;

import android.content.Context;

/** The app's default key and the name that a share text falls back to. */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** @return the default key: the resource id of the app's label */
    public static int getDefaultColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** @return the name that the key names, or the app's label for no key */
    public static String getLabel(Context context, int key) {
        if (key > 0) {
            return context.getString(key);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
