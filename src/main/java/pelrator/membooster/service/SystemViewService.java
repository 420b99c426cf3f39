/*
 * A long-lived service that runs every boost on its own background thread. onCreate starts the
 * thread and, as the settings allow, adds the overlay indicator and a screen-off receiver.
 * onStartCommand queues boosts sent as ACTION_BOOST, and stops the service when neither feature is
 * on. onDestroy removes both and ends the thread. The indicator is held in a static field so
 * setOverlayIndicator can refresh it without a reference to the service.
 */
package pelrator.membooster.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import pelrator.membooster.R;
import pelrator.membooster.util.Util;

/**
 * Keeps the overlay memory indicator and the screen-off boost, and runs the boosts that the
 * notification, the widgets, the overlay and the scheduler ask for, off the main thread.
 */
public class SystemViewService extends Service {
    public static final String ACTION_BOOST = "pelrator.membooster.action.BOOST";
    private static final String EXTRA_BOOST_BY = "boost_by";
    /**
     * Set only while the overlay is shown. Null means no overlay, and both setOverlayIndicator and
     * onStartCommand test for that.
     */
    private static TextView sIndicator;
    private HandlerThread mBoostThread;
    private Handler mBoostHandler;
    private BroadcastReceiver mScreenOffReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One HandlerThread runs the boosts in order: a second request waits until the first kill
        // pass ends, and none of them block the main thread.
        mBoostThread = new HandlerThread("boost");
        mBoostThread.start();
        mBoostHandler = new Handler(mBoostThread.getLooper());
        if (Util.getPreferenceBoolean(this, "show_notification_memory", true)) {
            sIndicator = new TextView(this);
            sIndicator.setBackgroundResource(R.color.toast_background);
            sIndicator.setTextColor(0xFFFFFFFF);
            sIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boost(Util.BOOSTER_BY_OVERLAY_WIDGET);
                }
            });
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(sIndicator, params);
            setOverlayIndicator(this);
        }
        if (Util.getPreferenceBoolean(this, "action_booster_with_screen", true)) {
            mScreenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boost(Util.BOOSTER_WHEN_SCREEN_OFF);
                }
            };
            registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or any other action does not boost. If neither
        // feature is on, there is nothing to keep alive, so the service stops.
        if (intent != null && ACTION_BOOST.equals(intent.getAction())) {
            // A boost intent without the extra counts as a notification boost.
            boost(intent.getIntExtra(EXTRA_BOOST_BY, Util.BOOSTER_BY_NOTIFICATION));
        }
        else if (sIndicator == null && mScreenOffReceiver == null) {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
        }
        if (sIndicator != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(sIndicator);
            sIndicator = null;
        }
        // quitSafely still runs the boosts already queued before the thread exits.
        mBoostThread.quitSafely();
        super.onDestroy();
    }

    private void boost(final int boostBy) {
        mBoostHandler.post(new Runnable() {
            @Override
            public void run() {
                Util.killProcess(getApplicationContext(), boostBy);
            }
        });
    }

    /** The intent that a widget tap or a scheduled boost sends to this service. */
    public static PendingIntent getBoostIntent(Context context, int boostBy) {
        Intent intent = new Intent(context, SystemViewService.class).setAction(ACTION_BOOST).putExtra(EXTRA_BOOST_BY,
            boostBy);
        // boostBy doubles as the request code because PendingIntent matching ignores extras. With
        // a single code, every source would get back the first PendingIntent and its first
        // boost_by value.
        return PendingIntent.getService(context, boostBy, intent, 0);
    }

    /** Puts the current free memory on the overlay indicator, when one is shown. */
    public static void setOverlayIndicator(final Context context) {
        // Copies the field so that a concurrent onDestroy cannot null it between the check and the
        // post.
        final TextView indicator = sIndicator;
        if (indicator != null) {
            indicator.post(new Runnable() {
                @Override
                public void run() {
                    indicator.setText(Formatter.formatFileSize(context, Util.getAvailMemory(context)));
                }
            });
        }
    }
}
