/*
 * Gives the small icon of the memory notification, which is always the app's launcher icon.
 */
package pelrator.membooster.util;

import android.content.Context;

import pelrator.membooster.R;

public class ThemeUtil {
    /** The small icon of the memory notification. */
    public static int getImageSmartNotifi(Context context) {
        return R.drawable.ic_app_launcher;
    }
}
