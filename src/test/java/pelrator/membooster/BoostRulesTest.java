/*
 * Robolectric tests of how a boost reports its result and which apps it spares. Each test runs on
 * the device from Device.setUp, where a button boost kills Mail and Clock.
 */
package pelrator.membooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.anttek.common.pref.MCStringPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import pelrator.membooster.util.Util;
import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class BoostRulesTest {
    private Context app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
    }

    @Test
    public void reportFollowsTheReportSetting() throws Exception {
        // The "201" report value gives a toast with the count and the names of the killed apps.
        new MCStringPreference(app, "report").setValue("201");
        Util.killProcess(app, Util.BOOSTER_BY_BUTTON);
        assertEquals("Apps killed: 2 \nMail \nClock \n", ((TextView) ShadowToast.getLatestToast().getView()
            .findViewById(R.id.listappkill)).getText().toString());

        Device.setUp(app);
        // The "202" report value gives a dialog listing the names, with the count slot left blank.
        new MCStringPreference(app, "report").setValue("202");
        Util.killProcess(app, Util.BOOSTER_BY_BUTTON);
        assertEquals("Apps killed:  \nMail \nClock \n",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Device.setUp(app);
        new MCStringPreference(app, "report").setValue("203");
        // With "203" no toast may appear; reset clears earlier toasts so the count starts at zero.
        ShadowToast.reset();
        Util.killProcess(app, Util.BOOSTER_BY_BUTTON);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void recentAppsAreSparedExceptWhenTheScreenTurnsOff() throws Exception {
        // With this setting at "1", apps in the recent-task list survive a button boost: Mail is
        // listed as recent and stays, while Clock is killed.
        new MCStringPreference(app, "recent_application_is_run_not_kill").setValue("1");
        ActivityManager.RecentTaskInfo mail = new ActivityManager.RecentTaskInfo();
        mail.baseIntent = new Intent().setClassName("com.example.mail", "com.example.mail.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(List.of(mail));
        Util.killProcess(app, Util.BOOSTER_BY_BUTTON);
        assertTrue(Device.running(app).contains("com.example.mail"));
        assertFalse(Device.running(app).contains("com.example.clock"));
        // A screen-off boost kills Mail despite the recent-apps setting.
        Util.killProcess(app, Util.BOOSTER_WHEN_SCREEN_OFF);
        assertFalse(Device.running(app).contains("com.example.mail"));
    }
}
