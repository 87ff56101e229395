package com.evtarex.anasheed.anachid.islamic.nasheed.nachidislami.islamicsongs.nasyid.qasidah.sholawat.v3;

import android.content.Context;

/** The app's name, for texts such as the share message. */
public final class AppLabelHelper {
    private AppLabelHelper() {
    }

    /** The resource id of the app's label, 0 when it has none. The screens keep it as themeId. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label with the given resource id, or the app's label as the system knows it for 0. */
    public static String getAppName(Context context, int labelRes) {
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
