package com.mivorio.dev241078.app883936;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme that the app theme names. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** @return the resource id that the theme attribute points at, or 0 when it is unset */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** @return the primary text colour of the themed context, which the controls take */
    public static int getPrimaryColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** @return the secondary text colour of the themed context, or the primary colour without one */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        return color(themed, android.R.attr.textColorSecondary, primaryColor);
    }

    private static int color(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
