/*
 * Snapshots the installed applications once, in the constructor. Each package name and each
 * default process name maps to its ApplicationInfo, so getInfo finds an app by either name. An
 * unknown name gives null.
 */
package pelrator.membooster.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.HashMap;

/**
 * The installed applications, looked up by the name of the process they run in.
 */
public class PackagesInfo {
    private final HashMap<String, ApplicationInfo> mApps = new HashMap<String, ApplicationInfo>();

    public PackagesInfo(Context context) {
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            mApps.put(info.packageName, info);
            if (info.processName != null) {
                // If two apps share a name, the one listed last wins, since put overwrites.
                mApps.put(info.processName, info);
            }
        }
    }

    public ApplicationInfo getInfo(String processName) {
        return mApps.get(processName);
    }
}
