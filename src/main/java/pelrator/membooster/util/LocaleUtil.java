/*
 * Replaces the locale of an activity's resources with the language code saved in the "language"
 * preference.
 */
package pelrator.membooster.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleUtil {
    /** Applies the language kept under "language" to the activity; none kept leaves the system's. */
    public static void setLocale(Activity activity) {
        String language = Util.getPreferenceString(activity, "language", "");
        if (!TextUtils.isEmpty(language)) {
            Resources res = activity.getResources();
            // Works on a copy of the current configuration so only the locale changes. A code such
            // as "fr" becomes new Locale("fr").
            Configuration config = new Configuration(res.getConfiguration());
            config.locale = new Locale(language);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
