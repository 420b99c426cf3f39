// Stand-in for the ad service: it is not rebuilt here, so setup shows no ad and leaves the
// container empty.
package org.baole.ad;

import android.app.Activity;

public class AdUtil {
    public static void setup(Activity activity, int containerId) {
    }
}
