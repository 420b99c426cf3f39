/*
 * Arms and cancels a repeating alarm per action, and handles the alarm when it fires. If
 * Util.checkRam reports low memory, it sends SystemViewService's automatic boost intent. Otherwise
 * it refreshes the notification and the widgets with the current figures.
 */
package pelrator.membooster.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import pelrator.membooster.util.Util;

/**
 * The scheduled refresh: a repeating alarm per action; on it, a boost when memory is low, else
 * the notification and the widgets are refreshed.
 */
public class SchedulerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.checkRam(context)) {
            try {
                // If the PendingIntent has been cancelled, this firing is skipped without a boost.
                SystemViewService.getBoostIntent(context, Util.BOOSTER_BY_AUTOMATICALLY).send();
            }
            catch (PendingIntent.CanceledException e) {}
        }
        else {
            Util.updateNotifMessage(context, 0);
            Util.updateWidget(context, Util.getAvailMemory(context), Util.countAppRunning(context));
        }
    }

    private static PendingIntent getIntent(Context context, String action) {
        // Every action uses request code 0; the action alone makes each alarm's PendingIntent
        // distinct. That way broadcast and removeBroadcastRefresh, given the same action, match
        // the same alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SchedulerReceiver.class).setAction(action), 0);
    }

    /** Repeats the action every "time_refresh" minutes (30 by default). */
    public static void broadcast(Context context, String action) {
        // The preference holds whole minutes as a string. "30" gives 30 × 60 × 1000 = 1,800,000
        // ms, and a non-numeric value throws NumberFormatException.
        long interval = Integer.parseInt(Util.getPreferenceString(context, "time_refresh", "30")) * 60 * 1000L;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + interval, interval, getIntent(context, action));
    }

    public static void removeBroadcastRefresh(Context context, String action) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getIntent(context, action));
    }
}
