/*
 * Draws the free-memory widget and wires its tap to a boost. updateWidgetInfo redraws every
 * instance of this provider, not only the ids passed to onUpdate. getViews builds the views and is
 * reused by RamBoosterWidget_2x1.
 */
package pelrator.membooster.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import pelrator.membooster.R;
import pelrator.membooster.util.Util;

/**
 * The home-screen widget: the free memory; a tap boosts.
 */
public class RamBoosterWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgetInfo(context);
    }

    public static void updateWidgetInfo(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, RamBoosterWidget.class)),
            getViews(context, Util.getAvailMemory(context)));
    }

    static RemoteViews getViews(Context context, long availMem) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ram);
        views.setTextViewText(R.id.widget_free_memory, Formatter.formatFileSize(context, availMem));
        // A tap sends SystemViewService's boost PendingIntent tagged BOOSTER_BY_WIDGET, so the
        // boost runs in that service rather than in this receiver.
        views.setOnClickPendingIntent(R.id.widget_layout,
            SystemViewService.getBoostIntent(context, Util.BOOSTER_BY_WIDGET));
        return views;
    }
}
