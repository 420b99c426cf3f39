/*
 * Wraps a running process and, once fetchApplicationInfo has looked it up in a PackagesInfo, the
 * application that owns it. Call fetchApplicationInfo first: getTitle, getPackageName and
 * getAppinfo read mAppinfo, which stays null when the lookup finds nothing. isGoodProcess reports
 * whether the lookup succeeded.
 */
package pelrator.membooster.model;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * A running process with the application it belongs to and its memory in bytes.
 */
public class DetailProcess {
    private final Context mContext;
    private final RunningAppProcessInfo mProcess;
    private ApplicationInfo mAppinfo;
    /**
     * Memory in bytes, set through setMem; 0 until then.
     */
    public long mem;

    public DetailProcess(Context context, RunningAppProcessInfo process) {
        mContext = context;
        mProcess = process;
    }

    public void fetchApplicationInfo(PackagesInfo packagesInfo) {
        mAppinfo = packagesInfo.getInfo(mProcess.processName);
    }

    public boolean isGoodProcess() {
        return mAppinfo != null;
    }

    public void setMem(long mem) {
        this.mem = mem;
    }

    public ApplicationInfo getAppinfo() {
        return mAppinfo;
    }

    public String getTitle() {
        return mAppinfo.loadLabel(mContext.getPackageManager()).toString();
    }

    public String getPackageName() {
        return mAppinfo.packageName;
    }
}
