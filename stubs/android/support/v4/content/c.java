package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for a shrunk support-library name that no served jar has: the permission check of
 * {@link ContextCompat}, to which it hands on.
 */
public final class c {
    private c() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
