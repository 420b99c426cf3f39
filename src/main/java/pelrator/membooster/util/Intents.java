package pelrator.membooster.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Intents {
    /** Opens the store page of the package. */
    public static void startMarketAppActivity(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Lets a non-Activity context, such as a service or the application, start this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
