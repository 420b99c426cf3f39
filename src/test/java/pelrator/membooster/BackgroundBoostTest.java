/*
 * Robolectric tests of the boosts that run outside the main screen: from the notification, the
 * overlay indicator, the home-screen widget and the scheduled alarm. Each test starts from
 * Device.setUp. The tests expect 629 MB free with com.example.mail running, and 714 MB free with
 * mail gone after a boost. Service starts queued by intents are run explicitly with
 * Device.runStartedServices or Device.settle before the results are checked.
 */
package pelrator.membooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.anttek.common.pref.MCStringPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import pelrator.membooster.service.RamBoosterWidget;
import pelrator.membooster.service.SystemViewService;
import pelrator.membooster.util.Util;
import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class BackgroundBoostTest {
    private Context app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(
            R.drawable.ic_app_launcher);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notificationShowsTheFreeRamAndItsTapBoosts() throws Exception {
        // Turns the notificationBar setting on before updateNotifMessage posts the free-RAM
        // notification.
        Util.setPreferenceBoolean(app, "notificationBar", true);
        Util.updateNotifMessage(app, 0);
        assertEquals("Free RAM: 629 MB", notificationText());
        // Sending the content intent queues a service start, which runStartedServices then runs as
        // a boost.
        notification().contentIntent.send();
        Device.runStartedServices(app);
        assertFalse(Device.running(app).contains("com.example.mail"));
        assertEquals("Free RAM: 714 MB", notificationText());
        // The boost reports through a toast whose listappkill text gives the number of killed
        // apps.
        assertEquals("Apps killed: 2", ((TextView) ShadowToast.getLatestToast().getView().findViewById(
            R.id.listappkill)).getText().toString());
    }

    @Test
    public void overlayShowsTheFreeMemoryAndBoostsOnTapAndScreenOff() throws Exception {
        // create runs onCreate, which with the default settings adds the overlay and registers the
        // screen-off receiver.
        ServiceController<SystemViewService> service = Robolectric.buildService(SystemViewService.class).create();
        // Waits for the indicator's posted text update before reading the text.
        Device.settle();
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        TextView overlay = (TextView) windows.getViews().get(0);
        assertEquals("629 MB", overlay.getText().toString());
        // A tap queues a boost on the service's own thread, so the text is read only after
        // settling again.
        overlay.performClick();
        Device.settle();
        assertEquals("714 MB", overlay.getText().toString());
        // With level_memory set to aggressive, the screen-off boost leaves only the three listed
        // processes running.
        new MCStringPreference(app, "level_memory").setValue(Util.LEVEL_AGGRESSIVE);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Device.settle();
        assertEquals(List.of("pelrator.membooster", "android.process.media", "com.example.notes"), Device.running(app));
        service.destroy();
        // Destroying the service takes the overlay window away.
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void widgetShowsTheFreeMemoryAndItsTapBoosts() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs onUpdate, which fills in the free-memory text.
        View widget = widgets.getViewFor(widgets.createWidget(RamBoosterWidget.class, R.layout.widget_ram));
        assertEquals("629 MB", ((TextView) widget.findViewById(R.id.widget_free_memory)).getText().toString());
        // The tap fires the widget's boost PendingIntent at the service, and the widget is
        // expected to show the new figure afterwards.
        widget.performClick();
        Device.runStartedServices(app);
        assertFalse(Device.running(app).contains("com.example.mail"));
        assertEquals("714 MB", ((TextView) widget.findViewById(R.id.widget_free_memory)).getText().toString());
    }

    @Test
    public void scheduledAlarmRefreshesOrBoostsWhenMemoryIsLowAndCanBeRemoved() throws Exception {
        // Arms the refresh alarm. The default time_refresh of 30 minutes gives the 1,800,000 ms
        // interval checked below.
        Util.updateTimeRefreshAlarm(app, "refresh", "other");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // readTotalRam is in MB, and 1024 × 1024 turns it into bytes, so free memory equals total
        // memory. The first firing therefore takes the refresh path: no service start, only a new
        // notification.
        memory.availMem = Util.readTotalRam(app) * 1024L * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        Util.setPreferenceBoolean(app, "notificationBar", true);
        alarms.fireAlarm(alarm);
        Device.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(notificationText().startsWith("Free RAM: "));
        // After Device.setUp sets the device up again, the next firing sends a boost, and mail is
        // killed once the started service runs.
        Device.setUp(app);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Device.settle();
        Device.runStartedServices(app);
        assertFalse(Device.running(app).contains("com.example.mail"));
        // Removing with the same action arguments cancels the single alarm.
        Util.removeAlarm(app, "refresh", "other");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
