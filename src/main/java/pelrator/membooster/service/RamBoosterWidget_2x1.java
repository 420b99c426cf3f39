/*
 * Draws the 2x1 widget from the same views as RamBoosterWidget, then adds the running-app count.
 * onUpdate measures free memory and the count itself, while other callers pass in values they
 * already have.
 */
package pelrator.membooster.service;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import pelrator.membooster.R;
import pelrator.membooster.util.Util;

/**
 * The pro 2x1 home-screen widget: the free memory and the count of running apps; a tap boosts.
 */
public class RamBoosterWidget_2x1 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgetInfo_2x1(context, Util.getAvailMemory(context), Util.countAppRunning(context));
    }

    public static void updateWidgetInfo_2x1(Context context, long availMem, int appsRunning) {
        // Starts from RamBoosterWidget.getViews, which inflates R.layout.widget_ram. That layout
        // must therefore hold widget_apps_running as well.
        RemoteViews views = RamBoosterWidget.getViews(context, availMem);
        views.setTextViewText(R.id.widget_apps_running, context.getString(R.string.apps_running, appsRunning));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, RamBoosterWidget_2x1.class)),
            views);
    }
}
