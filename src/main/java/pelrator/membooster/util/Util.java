/*
 * Static helpers for a memory-booster app, sharing the default SharedPreferences and Config as
 * their settings store. killProcess reads the running processes and skips fixed system names, this
 * app, whitelisted names from DataHelper, recent non-launcher tasks and processes above an
 * importance threshold. It kills those whose memory exceeds a percentage of the configured
 * average, then hands the totals to setReport and refreshes the overlay, the notification and the
 * widgets. The notification helpers all post under one id, so each call replaces the previous
 * notification. Other helpers clear caches through reflection and map the show-app settings to
 * Android process importance values.
 */
package pelrator.membooster.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.anttek.common.pref.MCBooleanPreference;
import com.anttek.common.pref.MCStringPreference;

import pelrator.membooster.R;
import pelrator.membooster.RamBoosterApplication;
import pelrator.membooster.db.DataHelper;
import pelrator.membooster.model.DetailProcess;
import pelrator.membooster.model.PackagesInfo;
import pelrator.membooster.service.RamBoosterWidget;
import pelrator.membooster.service.RamBoosterWidget_2x1;
import pelrator.membooster.service.SchedulerReceiver;
import pelrator.membooster.service.SystemViewService;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.baole.ad.AdUtil;

/**
 * Holds only static members; every method takes the Context it needs, so callers keep no instance.
 */
public class Util {

	/**
	 * Positions of the show-app options before Gingerbread, as passed to setShowApp as index when
	 * apiLevel is below GINGERBREAD.
	 */
	public static final int SHOW_FOREGROUND_INT = 0;
	public static final int SHOW_VISIBLE_INT = 1;
	public static final int SHOW_SERVICE_INT = 2;
	public static final int SHOW_BACKGROUND_INT = 3;
	public static final int SHOW_EMPTY_INT = 4;

	/**
	 * Positions of the show-app options from Gingerbread on, where perceptible takes slot 1 and
	 * pushes the later options down by one.
	 */
	public static final int SHOW_FOREGROUND_INT_V9 = 0;
	public static final int SHOW_PERCEPTIBLE_INT_V9 = 1;
	public static final int SHOW_VISIBLE_INT_V9 = 2;
	public static final int SHOW_SERVICE_INT_V9 = 3;
	public static final int SHOW_BACKGROUND_INT_V9 = 4;
	public static final int SHOW_EMPTY_INT_V9 = 5;

	public static final int MENU_DETAIL = 0;
	public static final int MENU_ADD_WHITE_LIST = 1;
	public static final int MENU_LAUNCH = 2;
	public static final int MENU_KILL = 3;
	public static final int MENU_UNINSTALL = 4;
	public static final int MENU_UNINSTALL_WHITELIST = 3;
	public static final int MENU_CANCEL_WHITELIST = 4;
	public static final int MENU_CANCEL = 5;

	/**
	 * String action codes, kept as strings rather than ints.
	 */
	public static final String ACTION_SHOW_DIALOG_ACTION = "0";
	public static final String ACTION_DETAIL = "1";
	public static final String ACTION_ADD_OR_REMOVE = "2";
	public static final String ACTION_LAUNCH = "3";
	public static final String ACTION_KILL = "4";
	public static final String ACTION_UNINSTALL = "5";

	/**
	 * Process names that killProcess always skips; calMemoryAverage skips only the system and
	 * phone names.
	 */
	public static final String APP_IGNORE_ACORE = "android.process.acore";
	public static final String APP_IGNORE_ANDROID = "android";
	public static final String APP_IGNORE_BLUETOOTH = "com.android.bluetooth";
	public static final String APP_IGNORE_MEDIA = "android.process.media";
	public static final String APP_IGNORE_PHONE = "com.android.phone";
	public static final String APP_IGNORE_SYSTEM = "system";

	public static final int ON_CLICK = 1;
	public static final int LONG_CLICK = 2;

	//report kill application
	public static final int REPORT_TOAST_SHORT = 200;
	/**
	 * Values stored as strings under the report preference keys and parsed with Integer.parseInt
	 * in setReport and clearAllCache.
	 */
	public static final int REPORT_TOAST_lONG = 201;
	public static final int REPORT_DIALOG = 202;
	public static final int REPORT_DONT_SHOW = 203;



	//ram booster event
	public static final String BOOSTER = "101";
	/**
	 * Values for the ram booster event setting.
	 */
	public static final String RUNNING_APPS = "102";
	public static final String NOTHING = "103";

	//kill level
	public static final String LEVEL_STRONG = "40"; 
	/**
	 * Stored under level_memory; killProcess divides the value by 100 to get the share of the
	 * average used RAM a process must exceed, so 75 gives 0.75. The 0 and 40 values also lower the
	 * importance threshold in getImportanLevelKill.
	 */
	public static final String LEVEL_MEDIUM = "75";
	public static final String LEVEL_GENTLE = "120";
	public static final String LEVEL_AGGRESSIVE = "0";

	//setup font
	public static final String SUPER_SMALL = "0.8"; 
	/**
	 * Text-scale factors, kept as strings in the same way as the other list preference values.
	 */
	public static final String SMALL = "1.0"; 
	public static final String MEDIUM = "1.2"; 
	public static final String LARGE = "1.4";
	public static final String SUPER_LAGRE = "1.6";

	/**
	 * Positions of the font-size options, matching the order of the scale strings above.
	 */
	public static final int SIZE_IS_SUPER_SMALL = 0; 
	public static final int SIZE_IS_SMALL = 1; 
	public static final int SIZE_IS_MEDIUM = 2; 
	public static final int SIZE_IS_LARGE = 3;
	public static final int SIZE_IS_SUPER_LARGE = 4;

	/**
	 * Identifies what started a boost; killProcess and setReport choose the feedback and the
	 * report preference from this value.
	 */
	public static final int BOOSTER_BY_BUTTON = 0; 
	public static final int BOOSTER_BY_AUTOMATICALLY = 1; 
	public static final int BOOSTER_BY_OVERLAY_WIDGET = 2; 
	public static final int BOOSTER_BY_WIDGET = 3;
	public static final int BOOSTER_BY_NOTIFICATION = 4;
	public static final int BOOSTER_WHEN_SCREEN_OFF = 5;

	/**
	 * @param context
	 * @return long memory available of ram !
	 */
	public static long getAvailMemory(Context context) {
		
		// Returns the free RAM in bytes that ActivityManager reports at the moment of the call;
		// nothing is cached.
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(mMemoryInfo);
		return mMemoryInfo.availMem;
	}

	/**
	 * @param context
	 * @return Total memory of ram in MB, cached in preferences !
	 */
	public synchronized static int readTotalRam(Context context) {
		// Synchronized so that concurrent first calls do not both parse the file and write the
		// cache at once.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String KEY="readTotalRam";
		// -1 marks "not yet read"; once a value is stored later calls skip the file.
		int value = pref.getInt(KEY, -1);
		if(value==-1){
			try {
				// Only the first line is read, which in /proc/meminfo is the total memory line.
				RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
				String line = reader.readLine();
				reader.close();
				// For a line like "MemTotal:  2048000 kB", splitting on " kB" leaves "MemTotal:
				// 2048000", and the last space-separated token is "2048000".
				String total = line.split(" kB")[0];
				String[] trm = total.split(" ");
				value = Integer.parseInt(trm[trm.length - 1]);
				// The value is divided by 1024 as an int, so 2048000 kB becomes 2000 MB; the
				// rounding call gets an already truncated number.
				value = Math.round(value / 1024);
				// commit writes synchronously, so the cache is on disk before the value is
				// returned.
				pref.edit().putInt(KEY, value).commit();
			} catch (IOException ex) {
				// On a read failure nothing is cached and -1 is returned, so the next call tries
				// the file again.
				ex.printStackTrace();
			}
		}
		// The result is in megabytes, or -1 if the file could not be read.
		return value;
	}

	public static void showToast(Context context,String text){
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts the RAM notification without checking the notificationBar preference, unlike
	 * updateNotifMessage.
	 */
	public static void showNotificationBar(Context context){
		NotificationManager mNotificationManager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The "when" time comes from the notification_time_stamp preference through
		// getTimeNotifition, with "1" meaning now.
		Notification mNotification=new Notification(ThemeUtil.getImageSmartNotifi(context), context.getString(R.string.app_name), getTimeNotifition(context, new MCStringPreference(context, "notification_time_stamp").getValue("1")));
		// Tapping the notification sends this action to a service through getService, which starts
		// a boost.
		Intent mIntent=new Intent("pelrator.membooster.action.BOOST");
		PendingIntent mContentIntent=PendingIntent.getService(context, 0, mIntent, 0);
		mNotification.setLatestEventInfo(context,context.getString(R.string.app_name), context.getString(R.string.notificationBar_ram,Formatter.formatFileSize(context, getAvailMemory(context))), mContentIntent);
		mNotification.flags=getFlagNotification(context);
		// The drawable id doubles as the notification id, and all three notification methods share
		// it so each post replaces the last.
		mNotificationManager.notify(R.drawable.ic_app_launcher, mNotification);
	}

	/**
	 * Rebuilds the RAM notification only when the notificationBar preference is on; key 1 first
	 * removes the current one, while any other key, such as the 0 used by killProcess, lets notify
	 * replace it in place.
	 */
	public static void updateNotifMessage(Context context, int key) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(key == 1) nm.cancel(R.drawable.ic_app_launcher);
		// With the preference off, nothing is posted; a key other than 1 also leaves any existing
		// notification showing.
		if(getPreferenceBoolean(context,"notificationBar",false)){
			Notification mNotification=new Notification(ThemeUtil.getImageSmartNotifi(context), context.getString(R.string.app_name), getTimeNotifition(context, new MCStringPreference(context, "notification_time_stamp").getValue("1")));
			Intent mIntent=new Intent("pelrator.membooster.action.BOOST");
			PendingIntent mContentIntent=PendingIntent.getService(context, 0, mIntent, 0);
			mNotification.setLatestEventInfo(context,context.getString(R.string.app_name), context.getString(R.string.notificationBar_ram,Formatter.formatFileSize(context, getAvailMemory(context))), mContentIntent);
			mNotification.flags=getFlagNotification(context);
			nm.notify(R.drawable.ic_app_launcher, mNotification);
		}
	}

	/**
	 * Like updateNotifMessage, but it always cancels first and uses the given key for the
	 * timestamp mode instead of the stored preference, so a settings screen can apply a new choice
	 * before it is saved.
	 */
	public static void updateNotifMessageNow(Context context, String key) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(R.drawable.ic_app_launcher);
		if(getPreferenceBoolean(context,"notificationBar",false)){
			Notification mNotification=new Notification(ThemeUtil.getImageSmartNotifi(context), context.getString(R.string.app_name), getTimeNotifition(context, key));
			Intent mIntent=new Intent("pelrator.membooster.action.BOOST");
			PendingIntent mContentIntent=PendingIntent.getService(context, 0, mIntent, 0);
			mNotification.setLatestEventInfo(context,context.getString(R.string.app_name), context.getString(R.string.notificationBar_ram,Formatter.formatFileSize(context, getAvailMemory(context))), mContentIntent);
			mNotification.flags=getFlagNotification(context);
			nm.notify(R.drawable.ic_app_launcher, mNotification);
		}
	}
	
	/**
	 * Boosts memory in one pass: it filters and kills the running processes, measures the memory
	 * gained, reports it and refreshes the UI that shows free RAM.
	 */
	@SuppressLint("NewApi")
	public static void killProcess(final Context context,int boost_by) {
		final DataHelper mDataBaseHelper = DataHelper.getInstance(context);
		// Whitelisted names are compared with processName, so an entry matches only when it equals
		// the process name exactly.
		final ArrayList<String> mListWhite = mDataBaseHelper.showData();
        ArrayList<String> listIgnoreApp = new ArrayList<String>();
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		final ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> mListRunning = mAm.getRunningAppProcesses();
		// Number of recent tasks to protect; "0" turns the recent-apps exclusion off and skips the
		// recent-task query.
		final int appsIgnore = Integer.parseInt(Util.getPreferenceString(context,"recent_application_is_run_not_kill","0"));
		if(appsIgnore != 0) listIgnoreApp = listIgnoreApp(mAm,listLaucher(context),appsIgnore);
		// Vibration or sound feedback is given only for boosts the user started; automatic and
		// screen-off boosts stay silent.
		if(boost_by != BOOSTER_BY_AUTOMATICALLY && boost_by != BOOSTER_WHEN_SCREEN_OFF) setPlay(context);
		
		String mNameApp = "";
		int count = 0;
		long mValueEnd = 0;

		// Free memory is sampled before any kill so the gain can be measured afterwards.
		long mValueStart = Util.getAvailMemory(context);
		boolean isFirst = true;
		try {
			for (ActivityManager.RunningAppProcessInfo ti : mListRunning) {
				// The recent-task list applies to every boost except the screen-off one. A process
				// is also skipped when its importance value is below the threshold, since lower
				// values mean more important processes.
				if( (boost_by != BOOSTER_WHEN_SCREEN_OFF && !listIgnoreApp.isEmpty() ? listIgnoreApp.contains(ti.processName) : false ) ||
						ti.processName.equals(Util.APP_IGNORE_ANDROID) || ti.processName.equals(Util.APP_IGNORE_BLUETOOTH)
						|| ti.processName.equals(Util.APP_IGNORE_ACORE) || ti.processName.equals(Util.APP_IGNORE_SYSTEM)
						|| ti.processName.equals(Util.APP_IGNORE_MEDIA)|| ti.processName.equals(Util.APP_IGNORE_PHONE)
						|| ti.processName.equals(context.getPackageName()) || ti.importance < Util.getImportanLevelKill(context)
						|| mListWhite.contains(ti.processName)) {
					continue;
				}
				
				// The kill rule: a process is killed only when its memory is greater than the
				// stored average times level_memory/100. With a 20 MB average and level 75, only
				// processes above 15 MB are killed; level 0 makes any process using memory
				// eligible.
				long average_memory = Config.get(context).getAverageUsedRAM();
				float percent_average_memory = Integer
						.parseInt(mSharedPreferences.getString("level_memory",
								LEVEL_MEDIUM)) / (float) 100;
				long menApp = 0;
				Debug.MemoryInfo[] memoryInfoArray = mAm.getProcessMemoryInfo(new int[] { ti.pid });
				for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
					// getTotalPss is in kilobytes, so it is multiplied by 1024 to compare in
					// bytes; with one pid requested, the loop keeps the single entry.
					menApp = (pidMemoryInfo.getTotalPss()) * 1024;
				}
				if (menApp > average_memory * percent_average_memory) {
					ApplicationInfo mAppInfo = new ApplicationInfo();
					try {
						// If the lookup fails, an empty ApplicationInfo remains, whose label may
						// be empty, and the process name is used instead below.
						mAppInfo = context.getPackageManager().getApplicationInfo(ti.processName,0);
					} catch (Exception e) {
					}
					CharSequence label = mAppInfo.loadLabel(context.getPackageManager());

					if (!TextUtils.isEmpty(label)) {
						// Builds one name per line, with a leading " \n" only before the first;
						// killing "Foo" then "Bar" gives " \nFoo \nBar \n".
						if (isFirst) {
							mNameApp += " \n" + label + " " + "\n";
							isFirst = false;
						} else {
							mNameApp += label + " " + "\n";
						}
					} else {
						if (isFirst) {
							mNameApp += " \n" + ti.processName + " " + "\n";
							isFirst = false;
						} else {
							mNameApp += ti.processName + " " + "\n";
						}
					}

					count++;
					try {
						// Kill failures are ignored, but count was already raised, so the report
						// counts attempted kills.
						mAm.killBackgroundProcesses(ti.processName);
					} catch (Exception e) {
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try{
			// Waits 200 ms so the second reading is taken after the killed processes have had time
			// to exit.
			Thread.sleep(200);
		}catch (InterruptedException e) {	e.printStackTrace(); }

		mValueEnd = Util.getAvailMemory(context);
		// When available memory fell during the boost, nothing is reported as recovered.
		long mTotalMemoryKill = Math.max(0, mValueEnd - mValueStart);

		// The report uses the gain (zero or more), the number of kills, the free memory after the
		// boost and the collected names.
		setReport(context, mSharedPreferences, boost_by, mTotalMemoryKill, count,
				mValueEnd, mNameApp);

			// The overlay, the notification and the widgets are refreshed after every boost,
			// whatever the report setting.
			SystemViewService.setOverlayIndicator(context);
			// update notification ram
			if (mSharedPreferences.getBoolean("notificationBar", false)) {
				// Key 0 updates the notification in place without cancelling it first.
				Util.updateNotifMessage(context,0);
			}
			// Widgets refresh unless auto_refresh_widget has been turned off; it defaults to on.
			if(Util.getPreferenceBoolean(context, "auto_refresh_widget", true))
				updateWidget(context, mValueEnd, countAppRunning(context));
	}

	/**
	 * Maps the feedback_sensor setting to feedback: "1000" does nothing, "2000" (the default)
	 * vibrates, "3000" beeps, "4000" does both, and any other value does nothing.
	 */
	private static void setPlay(Context context) {
		final String key = PreferenceManager.getDefaultSharedPreferences(context).getString("feedback_sensor", "2000");
		if (!key.equals("1000")) {
			if (key.equals("2000")) {
				setVibrate(context);
			} else if (key.equals("3000")) {
				setSoundBip(context);
			} else if (key.equals("4000")) {
				setVibrate(context);
				setSoundBip(context);
			}
		}
	}
	/**
	 * Returns the packages of up to number+1 recent tasks, leaving out home-screen packages so the
	 * launcher is not protected this way.
	 */
	private static ArrayList<String> listIgnoreApp(ActivityManager mAm, ArrayList<String> listLaucher, int number) {
		ArrayList<String> listAppIgnore = new ArrayList<String>();
		if(number !=0){
			try{
				// Any failure, such as a task with no component, drops the rest of the loop and
				// returns whatever was collected so far, possibly an empty list.
				List<ActivityManager.RecentTaskInfo> recentTasks = mAm.getRecentTasks(number+1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
				for(ActivityManager.RecentTaskInfo recentTaskInfo : recentTasks){
	                if(!listLaucher.contains(recentTaskInfo.baseIntent.getComponent().getPackageName())) {
	                	listAppIgnore.add(recentTaskInfo.baseIntent.getComponent().getPackageName());
	                 }
	            }
			}catch (Exception e) {
			}
		}
		return listAppIgnore;
	}

	/**
	 * Collects the packages of every activity that answers the HOME intent, meaning the installed
	 * launchers.
	 */
	private static ArrayList<String> listLaucher(Context context) {
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		final List<ResolveInfo> acts = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		final ArrayList<String> listLaucher = new ArrayList<String>();

		for (ResolveInfo act : acts) {
			listLaucher.add(act.activityInfo.packageName);
		}
		return listLaucher;
	}

	/**
	 * Picks the importance cut-off for killProcess from level_memory: aggressive (0) uses
	 * IMPORTANCE_FOREGROUND, strong (40) uses IMPORTANCE_SERVICE, and any other level uses
	 * IMPORTANCE_BACKGROUND. Processes with a smaller importance value are spared.
	 */
	private static int getImportanLevelKill(Context context) {
		final int  number;
		if(getPreferenceString(context, "level_memory", LEVEL_MEDIUM).equals(LEVEL_AGGRESSIVE)) number = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		else if (getPreferenceString(context, "level_memory", LEVEL_MEDIUM).equals(LEVEL_STRONG)) number = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		else number = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		return number;
	}

	/**
	 * Shows the boost result in the form chosen for the boost source; a source or report value
	 * with no matching case, such as REPORT_DONT_SHOW or BOOSTER_WHEN_SCREEN_OFF, shows nothing.
	 */
	public static void setReport(Context context, SharedPreferences mSharedPreferences, int boost_by,
			long mTotalMemoryKill, int count, long mValueEnd, String mNameApp){
		int value_report = 0;
		switch (boost_by) {
		case BOOSTER_BY_BUTTON:
			// Manual boosts offer all three forms; the long toast appends the app names to the
			// count, and the dialog lists the names without a count.
			switch (Integer.parseInt(mSharedPreferences.getString("report","200"))){
			case REPORT_TOAST_SHORT:
				showCustomToast(context,Formatter.formatFileSize(context, mTotalMemoryKill),
						context.getString(R.string.application_text, count),Formatter.formatFileSize(context, mValueEnd));
				break;
			case REPORT_TOAST_lONG:
				showCustomToast(context,Formatter.formatFileSize(context, mTotalMemoryKill),
						context.getString(R.string.application_text, count) + mNameApp,Formatter.formatFileSize(context, mValueEnd));
				break;
			case REPORT_DIALOG:
				mShowDialog(context,Formatter.formatFileSize(context, mTotalMemoryKill),
						context.getString(R.string.application_text, mNameApp)).show();
				break;
			}
			break;

		case BOOSTER_BY_AUTOMATICALLY:
			// Automatic boosts default to 203 (don't show) and can only show the short toast.
			switch (Integer.parseInt(mSharedPreferences.getString("report_automatically","203"))){
			case REPORT_TOAST_SHORT:
				showCustomToast(context,Formatter.formatFileSize(context, mTotalMemoryKill),
						context.getString(R.string.application_text, count),Formatter.formatFileSize(context, mValueEnd));
				break;
			}
			break;

		case BOOSTER_BY_NOTIFICATION:
			// Missing breaks are deliberate: notification, overlay and widget boosts fall through
			// to one shared switch, and the first non-zero value wins. A notification boost set to
			// 201 keeps 201 and shows the long toast even if the widget setting differs.
			value_report = Integer.parseInt(mSharedPreferences.getString("report_notification","200"));

		case BOOSTER_BY_OVERLAY_WIDGET:
			// Reached directly for overlay boosts, or by fall-through when the notification value
			// was 0.
			if(value_report == 0)
			value_report = Integer.parseInt(mSharedPreferences.getString("report_widget_overlay","200"));

		case BOOSTER_BY_WIDGET:
			if(value_report == 0)
				value_report = Integer.parseInt(mSharedPreferences.getString("report_widget","200"));

			// These sources support only the two toast forms; 202 or 203 shows nothing.
			switch (value_report){
			case REPORT_TOAST_SHORT:
				showCustomToast(context,Formatter.formatFileSize(context, mTotalMemoryKill),
						context.getString(R.string.application_text, count),Formatter.formatFileSize(context, mValueEnd));
				break;
			case REPORT_TOAST_lONG:
				showCustomToast(context,Formatter.formatFileSize(context, mTotalMemoryKill),
						context.getString(R.string.application_text, count) + mNameApp,Formatter.formatFileSize(context, mValueEnd));
				break;
			}
			break;
		}
	}

	/**
	 * Returns the builder rather than a dialog, so the caller calls show(); the OK button has no
	 * action of its own, and the dialog closes on tap.
	 */
	private static AlertDialog.Builder mShowDialog(Context context, String title, String text) {
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.memory_recovered)+" "+ title)
		.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setMessage(text);
		// The created dialog is discarded; the caller's show() on the builder creates the dialog
		// it displays.
		builder.create();
		return builder;
	}

	/**
	 * Inflates the custom toast layout and fills in the recovered memory, the free memory and the
	 * app text.
	 */
	private static void showCustomToast(Context context, String memory_recovered, final String mListApp, final String memoryFree) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View toastLayout = inflater.inflate(R.layout.toast_custom_layout, null);
		TextView mMemory = (TextView) toastLayout.findViewById(R.id.memory_recovered);
		TextView mMemoryFree = (TextView) toastLayout.findViewById(R.id.memory_free);
		TextView mListAppKill = (TextView) toastLayout.findViewById(R.id.listappkill);
		mMemory.setText(memory_recovered);
		mMemoryFree.setText(memoryFree);
		mListAppKill.setText(mListApp);
		Toast toast = new Toast(context);
		toast.setView(toastLayout);
		// Always LENGTH_LONG; the short and long report options differ only in whether the app
		// names are appended to the text.
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * @param context
	 * calculation average memory of ram used by apps
	 * @return
	 */
	public static long calMemoryAverage(Context context){
		// Averages the memory of running processes in bytes, using the same PSS-times-1024
		// conversion as killProcess.
		ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> mListRunning = mAm.getRunningAppProcesses();
		long totalMomeryUsage = 0;
		int count = 0;
		PackagesInfo packageinfoRunning = new PackagesInfo(context);
		for (ActivityManager.RunningAppProcessInfo ti : mListRunning) {
			if (ti.processName.equals(Util.APP_IGNORE_SYSTEM)
					|| ti.processName.equals(Util.APP_IGNORE_PHONE)
					|| ti.processName.equals(context.getPackageName())) {
				continue;
			}
			// Only processes that DetailProcess marks as good after the package lookup are counted
			// in the average.
			DetailProcess dp = new DetailProcess(context,ti);
			dp.fetchApplicationInfo(packageinfoRunning);
			if(dp.isGoodProcess()){
				int[] pids = new int[] {ti.pid};
				Debug.MemoryInfo[] memoryInfoArray = mAm.getProcessMemoryInfo(pids);
				for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
					// Each MemoryInfo entry adds its bytes and one to the count, so sum and count
					// stay paired.
					totalMomeryUsage += ((long)(pidMemoryInfo.getTotalPss()*1024));
					count++;
				}
			}
		}
		// The average is in bytes and counts only processes that DetailProcess reports as good; it
		// is 0 when there are none.
		return count == 0 ? 0 : totalMomeryUsage / count;
	}

	/**
	 * The preference helpers all use the default SharedPreferences, the same store that
	 * killProcess, setReport and readTotalRam read directly.
	 */
	public static void setPreferenceInt(Context context,String key, int value){
		SharedPreferences mSharePreference=PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=mSharePreference.edit();
		editor.putInt(key, value);
		// commit writes synchronously and blocks until the value is stored.
		editor.commit();
	}

	public static int getPreferenceInt(Context context, String key, int defValue) {
		SharedPreferences mSharePreference=PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharePreference.getInt(key, defValue);
	}

	public static String getPreferenceString(Context context, String key, String defValue){
		SharedPreferences mSharePreference=PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharePreference.getString(key, defValue);
	}

	/**
	 * Reports only whether the key is present, whatever type is stored under it.
	 */
	public static boolean getPreferenceStringExist(Context context, String key){
		SharedPreferences mSharePreference=PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharePreference.contains(key);
	}

	public static boolean getPreferenceBoolean(Context context, String key, boolean defValue){
		SharedPreferences mSharePreference=PreferenceManager
				.getDefaultSharedPreferences(context);
		return mSharePreference.getBoolean(key, defValue);
	}

	public static void setPreferenceBoolean(Context context, String key, boolean defValue){
		SharedPreferences mSharePreference=PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=mSharePreference.edit();
		editor.putBoolean(key, defValue);
		editor.commit();
	}

	/**
	 * Opens the system uninstall screen for the given package name; if no activity can start, the
	 * exception message is shown in a long toast.
	 */
	public static void uninstallApp( Context context, String appName){
		Uri uri = Uri.fromParts("package", appName, null);
		Intent it = new Intent(Intent.ACTION_DELETE, uri);
		try {
			context.startActivity(it);
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Vibrates for 50 ms.
	 */
	public static void setVibrate(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
	}

	/**
	 * Plays the key-click sound effect at volume 1.
	 */
	public static void setSoundBip(Context context) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK, 1);
	}

	/**
	 * Asks the system to free storage several times with the listed byte targets, then shows a
	 * confirmation toast only if report_clean_cache is "200" (short toast). Any failure in a call
	 * is thrown to the caller, and the remaining calls and the toast are skipped.
	 */
	public static void clearAllCache(Context context) throws Throwable {
		final PackageManager pm = context.getApplicationContext().getPackageManager();

		cleanAllCache(pm,Long.MAX_VALUE);
		cleanAllCache(pm,4611686018427387903L);
		cleanAllCache(pm,1722499072L);
		cleanAllCache(pm,76926976L);
		cleanAllCache(pm,2147483647L);
		cleanAllCache(pm,-20L);
		cleanAllCache(pm,-200L);
		cleanAllCache(pm,51200L);
		if(getPreferenceString(context, "report_clean_cache", "200").equals("200"))Toast.makeText(context, R.string.app_cache_clear, Toast.LENGTH_SHORT).show();
	}

	// Calls the hidden PackageManager.freeStorageAndNotify through reflection
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void cleanAllCache(PackageManager pm,long size) throws Throwable {
		// Looks up the method by name and its (long, IPackageDataObserver) signature at each call;
		// if either is not found, the exception is thrown to clearAllCache.
		Method freeStorageAndNotify = PackageManager.class.getDeclaredMethod("freeStorageAndNotify", new Class[] { long.class,
				Class.forName("android.content.pm.IPackageDataObserver") });

		// An empty observer subclass: the completion callback is not used, so the calls do not
		// wait for the system to finish.
		PackageDataObserver mObserver = new PackageDataObserver() {
		};
		freeStorageAndNotify.invoke(pm, size, mObserver);
		// Pauses 2 ms between the successive requests made by clearAllCache.
		try { Thread.sleep(2); } catch (Throwable e) {}
	}

	/**
	 * Cancels both scheduled broadcasts, then schedules only action1, so action2 stays off until
	 * scheduled elsewhere.
	 */
	public static void updateTimeRefreshAlarm(Context context, String action1, String action2) {
		SchedulerReceiver.removeBroadcastRefresh(context, action1);
		SchedulerReceiver.removeBroadcastRefresh(context, action2);
		SchedulerReceiver.broadcast(context,action1);
	}

	/**
	 * Cancels both scheduled broadcasts without scheduling new ones.
	 */
	public static void removeAlarm(Context context, String action1, String action2) {
		SchedulerReceiver.removeBroadcastRefresh(context, action1);
		SchedulerReceiver.removeBroadcastRefresh(context, action2);
	}

	/**
	 * True when free RAM is under 20% of total RAM, using whole-megabyte integer maths: 300 MB
	 * free of 2048 MB gives 100*300/2048 = 14, so true.
	 */
	public static boolean checkRam(Context context){
		final long mRam = Util.getAvailMemory(context)/1024/1024;
		// readTotalRam is in megabytes, matching the conversion of available memory above.
		final long totalRam=Util.readTotalRam(context);
		return (100*mRam/totalRam) < 20;
	}

	/**
	 * Counts the running processes, other than this app, whose importance matches one of the
	 * categories enabled in the show-app settings.
	 */
	public static int countAppRunning(Context context) {
		int count = 0;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> mListRunning=am.getRunningAppProcesses();
		ArrayList<String> listShow = Util.getArrayApp(context);
		for(final ActivityManager.RunningAppProcessInfo ti : mListRunning){
			// getArrayApp holds importance values as strings, so a process counts only when its
			// importance exactly equals an enabled value.
			if(!listShow.contains(""+ti.importance)) continue;
			if (ti.processName.equals(context.getPackageName())){
				continue;
			}
			count++;
		}
		return count;
	}

	// update Widget
	public static void updateWidget(Context context,long updateRa, int appRunning ){
		// The main widget is always refreshed; the 2x1 widget, which takes the free memory and app
		// count, only when RamBoosterApplication.hasPro returns true.
		RamBoosterWidget.updateWidgetInfo(context);
		if(RamBoosterApplication.hasPro(context))
			RamBoosterWidget_2x1.updateWidgetInfo_2x1(context, updateRa, appRunning);
	}

	/**
	 * Maps the timestamp mode string to the notification's "when" time: 1 is now, 2 and 3 shift
	 * now forward or back by a fixed amount, 4 and 5 use the extremes of long, and any other
	 * number gives 0. A non-numeric key throws NumberFormatException.
	 */
	public static long getTimeNotifition(Context context, String key){
		long time = 0;
		switch (Integer.parseInt(key)) {
		case 1:
			time=System.currentTimeMillis();
			break;
		case 2:
			time=System.currentTimeMillis()+628992000000L;
			break;
		case 3:
			time=System.currentTimeMillis()-628992000000L;
			break;
		case 4:
			time=Long.MIN_VALUE;
			break;
		case 5:
			time=Long.MAX_VALUE;
			break;
		}
		return time;	
	}

	/**
	 * Ongoing mode pins the notification as an ongoing event; otherwise it is only protected from
	 * being cleared.
	 */
	public static int getFlagNotification(Context context){
		return (new MCBooleanPreference(context, "notification_ongoing")).getValue(false)?Notification.FLAG_ONGOING_EVENT:Notification.FLAG_NO_CLEAR;
	}
	
	/**
	 * Splits a string into one-character strings, so "135" becomes ["1", "3", "5"]; converArray
	 * performs the reverse.
	 */
	public static ArrayList<String> convertList(String listClear){
		ArrayList<String> list  = new ArrayList<String>();
		for(int i = 0; i < listClear.length(); i++){
			list.add(""+listClear.charAt(i));
		}
		return list;
	}
	
	/**
	 * Joins the strings back together with no separator, so converArray(convertList(s)) returns s.
	 */
	public static String converArray(ArrayList<String> listCheck){
		String list = "";
		for(String string : listCheck){
			list+=string;
		}
		return list;
	}
	
	/**
	 * Builds the enabled importance values as strings matching Android's RunningAppProcessInfo
	 * constants: 100 foreground, 130 perceptible, 200 visible, 300 service, 400 background and 500
	 * empty.
	 */
	public static ArrayList<String> getArrayApp(Context context) {
		ArrayList<String> listCheck = new ArrayList<String>();
		Config mConfig = Config.get(context);
		int apiLevel=Build.VERSION.SDK_INT;
		if(mConfig.getShowAppForgroup())listCheck.add("100");
		// Perceptible is included only from Gingerbread on, matching the extra option in the V9
		// index layout.
		if(apiLevel>=Build.VERSION_CODES.GINGERBREAD && mConfig.getShowAppPerce())listCheck.add("130");
		if(mConfig.getShowAppVisiable())listCheck.add("200");
		if(mConfig.getShowAppService())listCheck.add("300");
		if(mConfig.getShowAppBackgroup())listCheck.add("400");
		if(mConfig.getShowAppEmpty())listCheck.add("500");
		return listCheck;
	}
	
	/**
	 * Saves one show-app checkbox into Config; the meaning of index depends on apiLevel because
	 * the Gingerbread layout inserts perceptible at position 1. An index with no case saves
	 * nothing.
	 */
	public static void setShowApp(Context context, int apiLevel, int index, boolean isCheck) {
		Config mConfig = Config.get(context);
			if(apiLevel>=Build.VERSION_CODES.GINGERBREAD){
				switch (index) {
				case SHOW_FOREGROUND_INT:
					mConfig.setShowAppForgroup(isCheck);
					break;
				case SHOW_PERCEPTIBLE_INT_V9:
					mConfig.setShowAppPerce(isCheck);
					break;
				case SHOW_VISIBLE_INT_V9:
					mConfig.setShowAppVisiable(isCheck);
					break;
				case SHOW_SERVICE_INT_V9:
					mConfig.setShowAppService(isCheck);
					break;
				case SHOW_BACKGROUND_INT_V9:
					mConfig.setShowAppBackgroup(isCheck);
					break;
				case SHOW_EMPTY_INT_V9:
					mConfig.setShowAppEmpty(isCheck);
					break;
				}
			}else {
				// The older layout has no perceptible option, so index 1 here means visible.
				switch (index) {
				case SHOW_FOREGROUND_INT:
					mConfig.setShowAppForgroup(isCheck);
					break;
				case SHOW_VISIBLE_INT:
					mConfig.setShowAppVisiable(isCheck);
					break;
				case SHOW_SERVICE_INT:
					mConfig.setShowAppService(isCheck);
					break;
				case SHOW_BACKGROUND_INT:
					mConfig.setShowAppBackgroup(isCheck);
					break;
				case SHOW_EMPTY_INT:
					mConfig.setShowAppEmpty(isCheck);
					break;
				}
			}

	}

	/**
	 * Sets up the ad container only when the boolean resource is on, Config does not report
	 * version 3 or older, and the device is not running API 18 (JELLY_BEAN_MR2).
	 */
	public static void setupAds(Activity context) {
		if(context.getResources().getBoolean(R.bool.has_admob))
		if (!Config.get(context).isVersion3OrOlder() && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) AdUtil.setup(context, R.id.ad_container);
	}
}
