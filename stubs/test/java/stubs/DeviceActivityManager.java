// Device stand-in (test scope): the device's ActivityManager under Robolectric. It answers each
// pid's PSS, hands out a copy of the running list as a device does, and killBackgroundProcesses
// takes the package's processes off that list and adds their PSS to the free memory.
package stubs;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {
    static final Map<Integer, Integer> sPssKb = new HashMap<Integer, Integer>();

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPss = sPssKb.containsKey(pids[i]) ? sPssKb.get(pids[i]) : 0;
        }
        return infos;
    }

    @Implementation
    @Override
    protected List<RunningAppProcessInfo> getRunningAppProcesses() {
        List<RunningAppProcessInfo> running = super.getRunningAppProcesses();
        return running == null ? null : new ArrayList<RunningAppProcessInfo>(running);
    }

    /**
     * Every process whose name or package list matches is removed, whatever its importance, and
     * its PSS is added to availMem at once. Android kills only the package's background processes.
     */
    @Implementation
    @Override
    protected void killBackgroundProcesses(String packageName) {
        super.killBackgroundProcesses(packageName);
        List<RunningAppProcessInfo> left = new ArrayList<RunningAppProcessInfo>();
        long freed = 0;
        for (RunningAppProcessInfo process : getRunningAppProcesses()) {
            if (process.processName.equals(packageName) || Arrays.asList(process.pkgList).contains(packageName)) {
                freed += getProcessMemoryInfo(new int[] { process.pid })[0].getTotalPss() * 1024L;
            }
            else {
                left.add(process);
            }
        }
        setProcesses(left);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        getMemoryInfo(info);
        info.availMem += freed;
        setMemoryInfo(info);
    }
}
