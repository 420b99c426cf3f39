// Device stand-in (test scope): fills Robolectric's device with a handful of running processes
// (PSS and importance), the free memory and installed apps with labels and cache sizes, and
// waits for the app's threads as a device's main loop would.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Device {
    private static Set<Thread> sHostThreads;

    /** Process name, package, label, importance, PSS in kB, cache in bytes. */
    static final Object[][] APPS = {
        { "pelrator.membooster", null, null, 100, 30000, 0L },
        { "com.example.browser", "com.example.browser", "Browser", 100, 90000, 40L << 20 },
        { "com.example.mail", "com.example.mail", "Mail", 400, 48000, 12L << 20 },
        { "android.process.media", "com.android.providers.media", "Media Storage", 400, 60000, 0L },
        { "com.example.notes", "com.example.notes", "Notes", 500, 0, 1L << 20 },
        { "com.example.music", "com.example.music", "Music", 300, 25000, 0L },
        { "com.example.clock", "com.example.clock", "Clock", 400, 35000, 2L << 20 },
    };

    public static void setUp(Context context) throws Exception {
        sHostThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        // Each test is a fresh app process: the static fields that Robolectric keeps are emptied.
        for (String[] field : new String[][] { { "pelrator.membooster.db.DataHelper", "sInstance" },
                { "pelrator.membooster.service.SystemViewService", "sIndicator" } }) {
            Field holder = Class.forName(field[0]).getDeclaredField(field[1]);
            holder.setAccessible(true);
            if (holder.get(null) instanceof AutoCloseable) {
                ((AutoCloseable) holder.get(null)).close();
            }
            holder.set(null, null);
        }
        DeviceActivityManager.sPssKb.clear();
        List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
        for (int i = 0; i < APPS.length; i++) {
            Object[] app = APPS[i];
            String packageName = app[1] == null ? (String) app[0] : (String) app[1];
            RunningAppProcessInfo process = new RunningAppProcessInfo((String) app[0], 1000 + i,
                new String[] { packageName });
            process.importance = (Integer) app[3];
            processes.add(process);
            DeviceActivityManager.sPssKb.put(1000 + i, (Integer) app[4]);
            if (app[1] != null) {
                PackageInfo info = new PackageInfo();
                info.packageName = packageName;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = packageName;
                info.applicationInfo.processName = (String) app[0];
                info.applicationInfo.nonLocalizedLabel = (String) app[2];
                info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
                PackageStats stats = new PackageStats(packageName);
                stats.cacheSize = (Long) app[5];
                shadowOf(context.getPackageManager()).addPackage(info, stats);
            }
        }
        DeviceActivityManager am = Shadow.extract(context.getSystemService(Context.ACTIVITY_SERVICE));
        am.setProcesses(processes);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 600L * 1024 * 1024;
        memory.totalMem = 2048L * 1024 * 1024;
        am.setMemoryInfo(memory);
    }

    /** The names of the running processes. */
    public static List<String> running(Context context) {
        List<String> names = new ArrayList<String>();
        for (RunningAppProcessInfo process : ((ActivityManager) context.getSystemService(
            Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            names.add(process.processName);
        }
        return names;
    }

    /** Launches the manifest's launcher activity as Android does, and waits for its threads. */
    public static Activity launch(Context context) throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(
            Activity.class);
        Activity started = Robolectric.buildActivity(activity, intent).setup().get();
        settle();
        return started;
    }

    /** Runs the services that the app asked for, as Android would, and waits for the app's threads. */
    public static void runStartedServices(Context context) throws Exception {
        for (Intent intent; (intent = shadowOf((Application) context).getNextStartedService()) != null;) {
            Class<?> service = Class.forName(context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
            Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
            settle();
        }
    }

    /**
     * Runs the main looper and the app's loopers until the threads that the app started end (the
     * app's own threads are unnamed: "Thread-N").
     */
    public static void settle() throws InterruptedException {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (sHostThreads.contains(thread) || !thread.isAlive()) {
                    continue;
                }
                if (thread instanceof HandlerThread) {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                }
                else if (thread.getName().startsWith("Thread-")) {
                    busy = true;
                }
            }
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
