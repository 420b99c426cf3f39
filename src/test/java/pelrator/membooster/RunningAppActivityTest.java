/*
 * Drives the running-apps screen on the device that Device builds: the list, the memory and cache
 * header lines, the menu dialogs, killing, whitelisting, filters and the cache screen. Each test
 * starts from a fresh setUp and a launched activity, so no test depends on another. Most actions
 * start threads, so asserts come only after Device.settle has waited for them. Expected values
 * follow from the APPS table: PSS sets list order and averages, importance sets what is killed or
 * filtered, and cache sizes set the cache figures.
 */
package pelrator.membooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.anttek.common.pref.MCStringPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pelrator.membooster.util.Config;
import pelrator.membooster.util.Util;
import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class RunningAppActivityTest {
    /**
     * The application context, used for resources, system services and preferences.
     */
    private Context app;
    private RunningAppActivity activity;
    /**
     * The running-apps list. Position 0 is a header row with the memory and cache lines; app rows
     * follow from position 1.
     */
    private ListView list;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
        activity = (RunningAppActivity) Device.launch(app);
        list = (ListView) activity.findViewById(R.id.listViewRunning);
    }

    /**
     * Collects the app titles from position 1 on, skipping the header, so the list reads as apps
     * only.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Passing a null convertView makes the adapter build a new view each time. Asserts therefore
     * see the adapter's current data, not a view built earlier.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }


    private String header(int id) {
        return ((TextView) row(0).findViewById(id)).getText().toString();
    }

    /**
     * Opens a menu item the way a user would and returns the dialog it is expected to show.
     */
    private AlertDialog menuDialog(int id) {
        shadowOf(activity).clickMenuItem(id);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses the dialog's positive button, then idles the main looper so that work posted by the
     * click runs before the asserts.
     */
    private void confirm(int menuId) {
        menuDialog(menuId).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expected order follows Device's PSS: Browser 90000, Media Storage 60000, Mail 48000, Clock
     * 35000, Music 25000 kB. This app's own process and Notes, whose PSS is 0, are left out. The
     * total comes from readTotalRam, which the test scales by 1024*1024 as if it were MiB.
     */
    @Test
    public void listsRunningAppsBiggestFirstWithoutOwnAppOrEmptyMemory() {
        assertEquals(List.of("Browser", "Media Storage", "Mail", "Clock", "Music"), titles());
        assertEquals("629 MB free of " + Formatter.formatFileSize(app, Util.readTotalRam(app) * 1024L * 1024),
            header(R.id.totalMemory));
    }

    /**
     * The header is expected to pick up the new free memory within 1.5 s of main-looper time.
     * After onDestroy, the same wait must leave it at 1.00 GB, so the periodic refresh has to stop
     * when the screen closes.
     */
    @Test
    public void memoryLineFollowsTheFreeMemoryEveryMomentUntilTheScreenCloses() {
        ShadowActivityManager device = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000L * 1000 * 1000;
        device.setMemoryInfo(memory);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(header(R.id.totalMemory).startsWith("1.00 GB free of "));
        new Instrumentation().callActivityOnDestroy(activity);
        memory.availMem = 500L * 1000 * 1000;
        device.setMemoryInfo(memory);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(header(R.id.totalMemory).startsWith("1.00 GB free of "));
    }

    /**
     * The average covers all six other processes, Notes included:
     * (90000+60000+48000+35000+25000+0)/6 = 43000 kB, stored in bytes. With only this app's own
     * process running, nothing is averaged and the result must be 0.
     */
    @Test
    public void averageRamOfTheListedAppsIsStored() {
        assertEquals(43000 * 1024, Config.get(app).getAverageUsedRAM());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(
            new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1000, new String[] { app.getPackageName() })));
        assertEquals(0, Util.calMemoryAverage(app));
    }

    /**
     * Cache sizes in Device add up to 40+12+1+2 = 55 MiB = 57,671,680 bytes, which prints as 58
     * MB.
     */
    @Test
    public void cacheLineShowsTheTotalOfTheInstalledApps() {
        assertEquals("Cache: 58 MB", header(R.id.text_cache_info));
    }

    /**
     * After confirming, DevicePackageManager empties every cache, so the header drops to 0 B and a
     * toast confirms it.
     */
    @Test
    public void clearCacheMenuAsksThenFreesTheCache() {
        confirm(R.id.action_clear_cache);
        assertEquals("Cache: 0 B", header(R.id.text_cache_info));
        assertEquals(app.getString(R.string.app_cache_clear), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Tapping the header's memory level opens ClearCacheActivity for a result. Robolectric does
     * not return the result by itself, so receiveResult hands it back to the main screen. The
     * cache list holds only packages with a non-zero cache, in Device's order. Notes appears
     * though it has no running process. 40 MiB prints as 42 MB, 12 MiB as 13 MB, 1 MiB as 1.0 MB
     * and 2 MiB as 2.1 MB. Between the result and settle, the header keeps the old figure marked
     * as updating.
     */
    @Test
    public void clearCacheScreenListsAndClearsTheCacheThenTheMainScreenRescans() throws Exception {
        row(0).findViewById(R.id.memory_level).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ClearCacheActivity clear = Robolectric.buildActivity(ClearCacheActivity.class, started.intent).setup().get();
        Device.settle();
        ListView cached = (ListView) clear.findViewById(R.id.listCache);
        assertEquals(List.of("Browser: 42 MB", "Mail: 13 MB", "Notes: 1.0 MB", "Clock: 2.1 MB"), List.of(
            cached.getItemAtPosition(0), cached.getItemAtPosition(1), cached.getItemAtPosition(2),
            cached.getItemAtPosition(3)));
        assertEquals("Cache: 58 MB", ((TextView) clear.findViewById(R.id.text_cache_info)).getText().toString());
        clear.findViewById(R.id.clearCache).performClick();
        assertTrue(clear.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(clear).getResultCode(), null);
        assertEquals("Cache: 58 MB (updating…)", header(R.id.text_cache_info));
        Device.settle();
        assertEquals("Cache: 0 B", header(R.id.text_cache_info));
    }

    /**
     * The store link is expected to be a market URI built from the target_package name.
     */
    @Test
    public void buyProOpensTheStorePageOfTheProKey() {
        confirm(R.id.action_buy_pro);
        assertEquals("market://details?id=" + app.getString(R.string.target_package),
            shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Mail and Clock, importance 400, are expected to be killed. Media Storage has the same
     * importance but must survive, and Browser (100) and Music (300) stay. Notes has no row and
     * stays running. The toast reports two kills, and a 50 ms vibration is expected.
     */
    @Test
    public void killAllKillsProcessesOverTheThresholdButSparesMedia() throws Exception {
        activity.findViewById(R.id.killAll).performClick();
        Device.settle();
        assertEquals(List.of("pelrator.membooster", "com.example.browser", "android.process.media",
            "com.example.notes", "com.example.music"), Device.running(app));
        assertEquals("Apps killed: 2", ((TextView) ShadowToast.getLatestToast().getView().findViewById(
            R.id.listappkill)).getText().toString());
        assertEquals(List.of("Browser", "Media Storage", "Music"), titles());
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /**
     * Position 1 is Browser. Device installs it without any launchable activity, so launching must
     * fail with the not_launch_it toast.
     */
    @Test
    public void tapLaunchSaysWhenTheAppCannotBeLaunched() {
        new MCStringPreference(app, "key_action_onclick_app").setValue(Util.ACTION_LAUNCH);
        list.performItemClick(row(1), 1, 1);
        assertEquals(app.getString(R.string.not_launch_it), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Position 3 is Mail, and dialog item 1 is the whitelist choice this test exercises. The view
     * built before the click must show the mark. After kill-all, Mail is still running and a newly
     * built row still shows the mark, so the whitelist outlives the list rebuild.
     */
    @Test
    public void whitelistedAppIsMarkedAndSpared() throws Exception {
        View mail = row(3);
        list.performItemClick(mail, 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(View.VISIBLE, mail.findViewById(R.id.viewWhiteList).getVisibility());
        activity.findViewById(R.id.killAll).performClick();
        Device.settle();
        assertTrue(Device.running(app).contains("com.example.mail"));
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.viewWhiteList).getVisibility());
    }

    /**
     * With nothing ticked, kill-selected only shows a toast. Ticking Browser (row 1) and Music
     * (row 5) kills exactly those two. Their package names are saved in one string, each followed
     * by a space.
     */
    @Test
    public void killSelectedKillsTheTickedAppsOnly() throws Exception {
        activity.findViewById(R.id.killSellect).performClick();
        assertEquals(app.getString(R.string.please_select_again), ShadowToast.getTextOfLatestToast());
        row(1).findViewById(R.id.check).performClick();
        row(5).findViewById(R.id.check).performClick();
        activity.findViewById(R.id.killSellect).performClick();
        Device.settle();
        assertEquals(List.of("Media Storage", "Mail", "Clock"), titles());
        assertEquals("com.example.browser com.example.music ",
            Util.getPreferenceString(app, "list_name_app_select_kill", null));
    }

    /**
     * A long press on the header must do nothing. A long press on Music restarts it, and because
     * nothing in Device starts a process again, Music is expected to leave the list.
     */
    @Test
    public void longPressRestartsTheAppButNotTheHeader() throws Exception {
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, row(5), 5, 5);
        Device.settle();
        assertEquals(List.of("Browser", "Media Storage", "Mail", "Clock"), titles());
    }

    /**
     * The short idle lets work posted for the dialog run before an item is clicked. Unticking item
     * 4 is expected to hide Media Storage, Mail and Clock, the three listed processes with
     * importance 400.
     */
    @Test
    public void filtersHideTheUntickedClass() throws Exception {
        AlertDialog filters = menuDialog(R.id.action_filters);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(filters).clickOnItem(4);
        filters.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(List.of("Browser", "Music"), titles());
    }

    /**
     * Browser is killed behind the screen's back, so only the refresh menu item can make the list
     * drop it.
     */
    @Test
    public void refreshMenuRebuildsTheList() throws Exception {
        ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses("com.example.browser");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        Device.settle();
        assertEquals(List.of("Media Storage", "Mail", "Clock", "Music"), titles());
    }
}
