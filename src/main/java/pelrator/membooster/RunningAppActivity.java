/*
 * Shows the running processes with their memory use, a memory bar that refreshes on a timer, and
 * the total app-cache size, and lets the user kill, whitelist, launch, inspect or uninstall apps.
 * refresh builds the process list on a worker thread through getRunningProcess, then sets the new
 * adapter and reads the selection list back on the UI thread. onCreate starts the first refresh,
 * the memory timer (through setViewMain on the shared handler) and a TaskRunner cache scan.
 * TaskRunner asks for each installed package's stats one at a time through SizeObserver and waits
 * on a latch for each. It then stores the summed cache size in Config and redraws the cache text.
 */
package pelrator.membooster;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.anttek.common.pref.MCStringPreference;

import pelrator.membooster.adapter.ListRunningAdapter;
import pelrator.membooster.db.DataHelper;
import pelrator.membooster.model.DetailProcess;
import pelrator.membooster.model.PackagesInfo;
import pelrator.membooster.service.SystemViewService;
import pelrator.membooster.util.Config;
import pelrator.membooster.util.Intents;
import pelrator.membooster.util.LocaleUtil;
import pelrator.membooster.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class RunningAppActivity extends SherlockActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, AdapterView.OnItemLongClickListener {
    ActivityManager am;
    ListRunningAdapter adapter = null;
    ListView mListViewRunning;
    /**
     * Set on each scan by getRunningProcess: it is reset to 0, then left holding the largest
     * per-process memory, in bytes, seen in that scan.
     */
    public static int mem = 0;
    PackageManager pm;
    Button mkillAllRunning;
    DetailProcess mDetailProcess;
    TextView mTextCacheSize;
    /**
     * Holds the sorted list from the last getRunningProcess; the Kill selected handler sets it to
     * null before refreshing.
     */
    private ArrayList<DetailProcess> listdp;
    /**
     * Taken from the adapter's SetListCheck after each refresh; Kill selected reads it. It is null
     * until the first refresh has finished.
     */
    ArrayList<String> mListSelected;
    Button mKillSelected;
    private ProgressBar mMemAvailView;
    private LinearLayout linearMainBG;
    private View lineTitle;
    /**
     * Both values are in bytes. mTotalMemory is set in onCreate and reused unchanged by each timer
     * tick; only the available amount is read again.
     */
    private long mAvailMem ;
    private long  mTotalMemory ;

    /**
     * Built while the activity is constructed on the main thread, so its runnables run on the UI
     * thread, where updateMemoryData can touch views.
     */
    Handler handler = new Handler();
    TextView mMemoryTotal;
    Context context = this;
    DataHelper mDB ;
    private SharedPreferences mSharePreference;
    private Config mConf;
    /**
     * These ids are passed to showDialog, which calls onCreateDialog to build the matching dialog.
     */
    private static final int DIALOG_CLEAR_CACHE = 1;
    private static final int DIALOG_BUY_PRO = 2;
    /**
     * Request code used when the memory bar opens ClearCacheActivity; onActivityResult watches for
     * it to rescan the cache size.
     */
    protected static final int ACTIVITY_CLEAR_CACHE = 100;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored, including the code 0 used by
        // handleManage.
        if(requestCode == ACTIVITY_CLEAR_CACHE) {
            // updating cache size after clearing cache.
            updateCache();
        }
    }
    
    /**
     * Shows the stored size with the "updating" wording, then replaces mCacheSizeThread with a new
     * scan over all installed applications.
     */
    private void updateCache(){
        updateCacheSizeView(true);
        mCacheSizeThread = new TaskRunner(getPackageManager().getInstalledApplications(0));
        mCacheSizeThread.start();
    }
    
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; this one drives the spinner
        // that refresh turns on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setTheme(R.style.DefaultTheme);
        LocaleUtil.setLocale(this);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.background_title_bar));
        setContentView(R.layout.list_view_running);
        mDB = DataHelper.getInstance(context);  
        Util.setupAds(this);
        mConf = Config.get(this);
        mSharePreference = PreferenceManager.getDefaultSharedPreferences(this);
        // Inflated with no parent, because the ListView adds it as a header later on.
        final View header = LayoutInflater.from(this).inflate(R.layout.running_app_header, null);
        mMemAvailView = (ProgressBar) header.findViewById(R.id.memory_level);
        mMemAvailView.setOnClickListener(this);
        mTextCacheSize = (TextView)header.findViewById(R.id.text_cache_info);
        mMemoryTotal = (TextView) header.findViewById(R.id.totalMemory);
        linearMainBG = (LinearLayout) findViewById(R.id.main_running_app);
        lineTitle = findViewById(R.id.title_line_running);
        
        // readTotalRam is scaled by 1024 * 1024 here, in long, so updateMemoryData gets bytes,
        // like getAvailMemory.
        updateMemoryData(Util.readTotalRam(this) * 1024L * 1024, Util.getAvailMemory(this));
        // Starts or stops the memory timer according to the "refresh" preference.
        setViewMain();
        
        mListViewRunning = (ListView)findViewById(R.id.listViewRunning);

        mkillAllRunning = (Button)findViewById(R.id.killAll);
        mKillSelected = (Button)findViewById(R.id.killSellect);
        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        pm = getPackageManager();

        // refresh sets the adapter through runOnUiThread, which runs only after this method
        // returns, so the header added below is in place before setAdapter.
        refresh();
        mKillSelected.setOnClickListener(this);
        mkillAllRunning.setOnClickListener(this);
        mListViewRunning.setOnItemClickListener(this);
        mListViewRunning.setOnItemLongClickListener(this);
        mListViewRunning.addHeaderView(header);
        
        // The first scan works like updateCache: it shows the last stored size as "updating", then
        // counts again in the background.
        updateCacheSizeView(true);
        mCacheSizeThread = new TaskRunner(getPackageManager().getInstalledApplications(0));
        mCacheSizeThread.start();
        // Both preferences default to true, so the service is started unless the user has turned
        // both off.
        if(mSharePreference.getBoolean("show_notification_memory", true)
                || mSharePreference.getBoolean("action_booster_with_screen", true)){
            startService(new Intent(this, SystemViewService.class));
        }
        // The average used RAM is computed and stored off the UI thread; nothing here waits for
        // it.
        final Thread thread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                mConf.setAverageUsedRAM(Util.calMemoryAverage(getApplicationContext()));
                
            }
        });
        
        thread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The repeat loop stops with the screen, so it does not keep running or hold the activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Update view widget (if pref)
        if(Util.getPreferenceBoolean(context, "auto_refresh_widget", true)){
            Util.updateWidget(context, Util.getAvailMemory(context), Util.countAppRunning(context));
        }
    }

    /*
     * updateMemoryData
     * 
     * Updating memory bar and hint
     */
    private void updateMemoryData(long total, long avail) {
        mTotalMemory = total;
        mAvailMem = avail;
        // The bar is scaled down by 100000 so byte counts fit in an int. For example, total
        // 2147483648 gives max 21474, and avail 536870912 gives progress (2147483648 − 536870912)
        // / 100000 = 16106. The bar therefore shows used memory, while the text shows available of
        // total.
        mMemAvailView.setMax((int) (mTotalMemory / 100000));
        mMemAvailView.setProgress((int) ((mTotalMemory - mAvailMem) / 100000));
        mMemoryTotal.setText(getString(R.string.information_memoryTotal, Formatter.formatFileSize(this,
            mAvailMem), Formatter.formatFileSize(this, mTotalMemory)));
    }

    // Handler on Main page
    private void handleRepeat(final Handler handler) {
        // The runnable posts itself again each time, so it keeps running every 1500 ms after a
        // first delay of 1000 ms, until the handler's callbacks are removed (as in setViewMain or
        // onDestroy).
        Runnable repeat = new Runnable() {
            public void run() {
                updateMemoryData(mTotalMemory, Util.getAvailMemory(getApplicationContext()));
                handler.postDelayed(this, 1500);
            }
        };
        handler.postDelayed(repeat, 1000);
    }

    private void setViewMain() {
        // Pending callbacks are removed in both branches, so calling this again never leaves two
        // timer loops running on the same handler.
        if (mSharePreference.getBoolean("refresh", true)) {
            handler.removeCallbacksAndMessages(null);
            handleRepeat(handler);
        }
        else {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.menu_running_apps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        int id = item.getItemId();
        // With confirmation on, the DIALOG_CLEAR_CACHE dialog calls onClearCache from its Yes
        // button; otherwise the cache is cleared at once.
        if (id == R.id.action_clear_cache) {
            if(mConf.isClearCacheConfirm()){
                showDialog(DIALOG_CLEAR_CACHE);
            }
            else{
                onClearCache();
            }
            return true;
        }
        if (id == R.id.action_buy_pro) {
            showDialog(DIALOG_BUY_PRO);
            return true;
        }
        // The filters and refresh items fall through to the final return true, with no early
        // return of their own.
        if (id == R.id.action_filters) {
            getViewShowApp(this).show();
        }
        if (id == R.id.action_refresh) {
            // The buttons stay disabled until the worker in refresh finishes and
            // enableButtons(true) runs on the UI thread.
            enableButtons(false);
            refresh();
        }
        return true;
    }

    public void refresh() {

        // The spinner is shown here and hidden on the UI thread once the new list is ready.
        setProgressBarIndeterminateVisibility(true);
        final Thread t = new Thread(new Runnable() {
            public void run() {
                // Runs the slow process query off the UI thread; it sets adapter, which the UI
                // runnable then reads.
                getRunningProcess();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                        mListViewRunning.setAdapter(adapter);
                        // The selection list is read from the new adapter, so each refresh starts
                        // over with that adapter's SetListCheck list.
                        mListSelected = adapter.SetListCheck();
                        mKillSelected.setVisibility(View.VISIBLE);
                        mkillAllRunning.setVisibility(View.VISIBLE);
                        enableButtons(true);
                    }
                });
            }
        });
        t.start();
    }


    /**
     * Runs on the refresh worker thread and replaces listdp and adapter. Processes are skipped
     * when they belong to this app, when their importance is not in the filter list (compared as
     * strings), when isGoodProcess is false, or when the process has no memory.
     */
    public void getRunningProcess() {

        List<ActivityManager.RunningAppProcessInfo> ar = am.getRunningAppProcesses();
        // The list is built locally, so a refresh running meanwhile or Kill selected dropping the
        // field cannot touch it; it replaces listdp once sorted.
        ArrayList<DetailProcess> listdp = new ArrayList<DetailProcess>();
        // mem is static, so its reset and update are seen through the class and not only by this
        // instance.
        mem = 0;
        PackagesInfo packageinfoRunning = new PackagesInfo(context);
        ArrayList<String> listShow = Util.getArrayApp(context);
        for (ActivityManager.RunningAppProcessInfo ti : ar) {

            if (!ti.processName.equals(context.getPackageName())) {
                // importance is turned into a string for the lookup. For example, a process with
                // importance 400 is kept only if listShow contains "400".
                if (listShow.contains("" + ti.importance)) {
                    DetailProcess dp = new DetailProcess(this, ti);
                    dp.fetchApplicationInfo(packageinfoRunning);
                    if (dp.isGoodProcess()) {
                        // getProcessMemoryInfo takes an array of pids; with one pid it returns one
                        // entry, so the loop sets dp's memory once.
                        int[] Pids = new int[] { ti.pid };
                        Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(Pids);
                        for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                            // getTotalPss is in kilobytes, and * 1024 turns it into bytes; for
                            // example, 20480 KB becomes 20971520.
                            dp.setMem(pidMemoryInfo.getTotalPss() * 1024);
                            if ((pidMemoryInfo.getTotalPss() * 1024) > mem) {
                                mem = pidMemoryInfo.getTotalPss() * 1024;
                            }
                        }
                        if (dp.mem > 0) {
                            listdp.add(dp);
                        }
                    }
                }
            }
        }
        // If the sort throws, the list is logged and shown in whatever order it holds.
        try {
            Collections.sort(listdp, new SortBasedOnMem());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The field and the adapter are replaced together, after sorting, so the UI runnable in
        // refresh sees the finished list.
        this.listdp = listdp;
        adapter = new ListRunningAdapter(this, listdp);
    }

    public AlertDialog.Builder ShowClick(final DetailProcess dp, final View view) {

        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setIcon(dp.getAppinfo().loadIcon(pm));
        dialog.setTitle(dp.getTitle());

        // Packages already in the whitelist database get list_action_out and the others
        // list_action_in. Item 1 of either list toggles membership, so the label tells which way
        // the toggle goes.
        dialog.setItems(mDB.CheckData(dp.getPackageName()) ? R.array.list_action_out : R.array.list_action_in,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            handleManage(dp.getAppinfo());
                            break;

                        case 1:
                            // The "android" system package cannot be removed from the whitelist;
                            // the user only gets a toast.
                            if (!dp.getPackageName().equals("android")) {

                                if (!mDB.CheckData(dp.getPackageName())) {
                                    mDB.CreateData(dp.getPackageName());
                                    // The row's whitelist marker is updated at once, so the list
                                    // does not need a refresh to show the change.
                                    view.findViewById(R.id.viewWhiteList).setVisibility(View.VISIBLE);
                                }
                                else {
                                    mDB.DeleteData(dp.getPackageName());
                                    view.findViewById(R.id.viewWhiteList).setVisibility(View.INVISIBLE);
                                    // After removal, a toast is shown if a string preference
                                    // exists under this package name.
                                    if (Util.getPreferenceStringExist(context, dp.getPackageName())) {
                                        Toast.makeText(context,
                                            context.getString(R.string.launcher_should_inside_whitelist, dp.getTitle()),
                                            Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            else {
                                Toast.makeText(getApplicationContext(),
                                    getString(R.string.app_should_inside_whitelist, dp.getTitle()), Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                        case 2:
                            handleLaunch(dp.getAppinfo());
                            break;
                        case 3:
                            // The package is stopped and the list rebuilt, so the entry disappears
                            // if the process has gone.
                            am.restartPackage(dp.getPackageName());
                            refresh();
                            break;
                        case 4:
                            Util.uninstallApp(context, dp.getPackageName());
                            break;
                    }
                }
            });

        // The caller calls show() on the returned builder.
        dialog.create();
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mDetailProcess = (DetailProcess)parent.getItemAtPosition(position);
        setActionClick(Util.ON_CLICK, mDetailProcess, view);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        mDetailProcess = (DetailProcess)parent.getItemAtPosition(position);
        setActionClick(Util.LONG_CLICK, mDetailProcess, view);
        return true;
    }

    /**
     * action ON_CLICK is a tap, anything else a long press. The ACTION_ keys "0" to "5" are one
     * higher than the dialog positions in ShowClick: "0" opens that dialog and "1" matches its item
     * 0. The tap default "0" shows the dialog; the long-press default "4" restarts the package.
     */
    private void setActionClick(int action, final DetailProcess dp, final View view) {
        // The list's header row has no DetailProcess, so nothing is done for it.
        if (dp == null) {
            return;
        }
        String key;
        if (action == Util.ON_CLICK) {
            // Each call reads the preference fresh, so a change in settings takes effect on the
            // next tap without restarting the screen.
            key = new MCStringPreference(context, "key_action_onclick_app").getValue(Util.ACTION_SHOW_DIALOG_ACTION);
        }
        else {
            key = new MCStringPreference(context, "key_action_longclick_app").getValue(Util.ACTION_KILL);
        }
        if (key.equals(Util.ACTION_SHOW_DIALOG_ACTION)) {
            try {
                // Any exception thrown while building or showing the dialog is caught and dropped.
                ShowClick(dp, view).show();
            }
            catch (Exception e) {}
        }
        else if (key.equals(Util.ACTION_DETAIL)) {
            handleManage(dp.getAppinfo());
        }
        else if (key.equals(Util.ACTION_ADD_OR_REMOVE)) {
            // Same whitelist toggle as item 1 of the ShowClick dialog, including the refusal for
            // "android" and the toast after removal.
            if (!dp.getPackageName().equals("android")) {

                if (!mDB.CheckData(dp.getPackageName())) {
                    mDB.CreateData(dp.getPackageName());
                    view.findViewById(R.id.viewWhiteList).setVisibility(View.VISIBLE);
                }
                else {
                    mDB.DeleteData(dp.getPackageName());
                    view.findViewById(R.id.viewWhiteList).setVisibility(View.INVISIBLE);
                    if (Util.getPreferenceStringExist(context, dp.getPackageName())) {
                        Toast.makeText(context,
                            context.getString(R.string.launcher_should_inside_whitelist, dp.getTitle()),
                            Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else {
                Toast.makeText(getApplicationContext(), getString(R.string.app_should_inside_whitelist, dp.getTitle()),
                    Toast.LENGTH_SHORT).show();
            }
        }
        else if (key.equals(Util.ACTION_LAUNCH)) {
            handleLaunch(dp.getAppinfo());
        }
        else if (key.equals(Util.ACTION_KILL)) {
            am.restartPackage(dp.getPackageName());
            refresh();
        }
        else if (key.equals(Util.ACTION_UNINSTALL)) {
            Util.uninstallApp(context, dp.getPackageName());
        }
    }

    private void handleLaunch(final ApplicationInfo info) {
        if (info != null) {
            try {
                // getLaunchIntentForPackage returns null for a package with no launch activity;
                // the resulting NullPointerException lands in the catch and shows the
                // not_launch_it toast.
                Intent appIntent = getPackageManager().getLaunchIntentForPackage(info.packageName);
                // NEW_TASK makes the launched app start in its own task rather than on top of this
                // one.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appIntent);
            }
            catch (Throwable tr) {

                Toast.makeText(context, R.string.not_launch_it, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void handleManage(final ApplicationInfo info) {
        if (info != null) {
            boolean ok = false;
            try {
                // The first attempt uses the public application-details settings screen, with a
                // package: URI for the package.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + info.packageName));
                startActivityForResult(intent, 0);
                ok = true;
            }
            catch (Throwable tr) {
                ok = false;
                tr.printStackTrace();
            }

            // Only if the first start threw does it try the explicit Settings component with the
            // package name in the "pkg" extra. A failure there is only printed.
            if (!ok) {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra("pkg", info.packageName);
                    startActivityForResult(intent, 0);
                }
                catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        }
    }

    /**
     * Sorts by mem in descending order; null entries go first. Equal sizes compare as 0.
     */
    public class SortBasedOnMem implements Comparator<DetailProcess> {
        @Override
        public int compare(DetailProcess object1, DetailProcess object2) {
            return (object1 == null ? -1 : (object2 == null ? 1 : ((object1.mem < object2.mem) ? 1 : (object1.mem == object2.mem ? 0 : -1))));
        }
    }

    @Override
    @SuppressLint({ "NewApi", "NewApi" })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.killAll: {
                // After the kill, the bar is redrawn with a fresh free-memory reading and the list
                // is rebuilt.
                Util.killProcess(getApplicationContext(), Util.BOOSTER_BY_BUTTON);
                updateMemoryData(mTotalMemory, Util.getAvailMemory(this));
                refresh();
                break;
            }

            case R.id.killSellect: {
                try {
                    // If no refresh has finished yet, mListSelected is null; the exception is
                    // caught by the empty catch below and nothing happens.
                    if (!mListSelected.isEmpty()) {
                        enableButtons(false);
                        for (String mName : mListSelected) {
                            // Each selected entry is passed as a package name to
                            // killBackgroundProcesses.
                            am.killBackgroundProcesses(mName);
                        }
                        // The killed names are saved before refresh, which replaces the list and
                        // the selection.
                        setListKill(mListSelected);
                        listdp = null;
                        refresh();
                    }
                    else {
                        Toast.makeText(context, R.string.please_select_again, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e) {}
                break;
            }
            case R.id.memory_level:
                // Clearing the cache happens in ClearCacheActivity; its result comes back to
                // onActivityResult with ACTIVITY_CLEAR_CACHE.
                Intent intent = new Intent(context, ClearCacheActivity.class);
                startActivityForResult(intent, ACTIVITY_CLEAR_CACHE);
                break;
            default:
                break;
        }
    }

    private void enableButtons(boolean enabled) {
        mKillSelected.setEnabled(enabled);
        mkillAllRunning.setEnabled(enabled);
    }

    private void setListKill(ArrayList<String> listSelect) {
        // Names are joined with a space after each one. For example, ["a.b", "c.d"] is stored as
        // "a.b c.d " with a trailing space.
        String list = "";
        for (String mName : listSelect) {
            list += mName + " ";
        }
        new MCStringPreference(context, "list_name_app_select_kill").setValue(list);
    }

    private AlertDialog.Builder getViewShowApp(Context context) {
        final ArrayList<String> listCheck = Util.convertList(Config.get(context).getListShowApp());
        final int mApiLevel = Build.VERSION.SDK_INT;
        String[] mApp;
        // From Gingerbread on there are six filter labels, including "perceptible"; before it
        // there are five. getCheckShow returns its flags in the same order, so the checkbox
        // indexes match.
        if (mApiLevel >= Build.VERSION_CODES.GINGERBREAD) {
            mApp = new String[] { getString(R.string.view_app_foregroup), getString(R.string.view_app_perceptible),
                    getString(R.string.view_app_visible), getString(R.string.view_app_service),
                    getString(R.string.view_app_backgroup), getString(R.string.view_app_empty) };
        }
        else {
            mApp = new String[] { getString(R.string.view_app_foregroup), getString(R.string.view_app_visible),
                    getString(R.string.view_app_service), getString(R.string.view_app_backgroup),
                    getString(R.string.view_app_empty) };
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog
            .setMultiChoiceItems(mApp, getCheckShow(context, mApiLevel), new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Each toggle is written right away with its index and the API level, since
                    // the index means a different category on each label set.
                    Util.setShowApp(context, mApiLevel, which, isChecked);

                }
            })
            .setTitle(R.string.filters)
            .setIcon(R.drawable.ic_app_launcher)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK stores listCheck, which was read when the builder was made, then rebuilds
                    // the list so the filter takes effect.
                    Config.get(context).setListShowApp(Util.converArray(listCheck));
                    refresh();
                    dialog.dismiss();

                }
            }).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).create();
        return alertDialog;
    }

    private boolean[] getCheckShow(Context context, int mApiLevel) {
        Config mConfig = Config.get(context);
        if (mApiLevel >= Build.VERSION_CODES.GINGERBREAD) {
            // The order must match the mApp labels in getViewShowApp for the same API level, or
            // the checkboxes would show the wrong categories.
            return new boolean[] { mConfig.getShowAppForgroup(), mConfig.getShowAppPerce(), mConfig.getShowAppVisiable(),
                    mConfig.getShowAppService(), mConfig.getShowAppBackgroup(), mConfig.getShowAppEmpty() };
        }
        else {
            return new boolean[] { mConfig.getShowAppForgroup(), mConfig.getShowAppVisiable(), mConfig.getShowAppService(),
                    mConfig.getShowAppBackgroup(), mConfig.getShowAppEmpty() };
        }
    }


    
    /**
     * Holds the latest cache scan; updateCache and onCreate each store a new TaskRunner here.
     */
    private TaskRunner mCacheSizeThread;
    
    private void updateCacheSizeView(boolean updating){
        long size = mConf.getCacheSize();
        // Config holds -1 when no size is stored yet, so only the "updating" text is shown.
        // Otherwise the stored size is formatted and labelled as updating or total.
        if(size == -1){
            mTextCacheSize.setText(R.string.cache_updating);
        }else{
            String sizeStr = Formatter.formatShortFileSize(this, size);
            if(updating){
                mTextCacheSize.setText(getString(R.string.cache_size_updating, sizeStr));
            }else{
                mTextCacheSize.setText(getString(R.string.cache_size_total, sizeStr));
            }
        }
    }
    
    private void onClearCache(){
        try{
            Util.clearAllCache(this);
            // After a successful clear, the stored size is set to 0 without a new scan. If
            // clearAllCache throws, the stored size is left as it was and a toast is shown.
            mConf.setCacheSize(0);
            updateCacheSizeView(false);
        }catch(Throwable t){
            Toast.makeText(this, R.string.app_cache_clear_fail, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each dialog here on its first use for that id; the builder is shared
        // by only one branch per call.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dlg = null;
        switch (id) {
            case DIALOG_CLEAR_CACHE:
                builder.setTitle(R.string.clear_cache);
                builder.setMessage(R.string.clear_cache_confirm_msg);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClearCache();
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg = builder.create();
                break;
            case DIALOG_BUY_PRO:
                builder.setTitle(R.string.buy_pro);
                builder.setMessage(R.string.buy_pro_message);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes opens the market page for the package named in the target_package
                        // string.
                        Intents.startMarketAppActivity(RunningAppActivity.this, getString(R.string.target_package));
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg = builder.create();
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    class TaskRunner extends Thread {
        static final int MSG_PKG_SIZE = 8;
        /**
         * abort is set by setAbort and read before each package; an aborted scan stores no total.
         */
        volatile boolean abort = false;
        private static final String TAG = "TASK";
        private List<ApplicationInfo> mPkgList;
        private SizeObserver mSizeObserver;
        /**
         * The sum of cacheSize over every package whose stats came back successfully; it is stored
         * in Config only when the loop finishes.
         */
        long totalSize = 0;

        TaskRunner(List<ApplicationInfo> appList) {
            mPkgList = appList;
            mSizeObserver = new SizeObserver(getPackageManager());
        }

        public void setAbort() {
            this.abort = true;
        }

        public void run() {
            int size = mPkgList.size();
            for (int i = 0; i < size; i++) {
                // The flag is checked once per package, so an abort stops before the next request
                // and leaves the stored size unchanged.
                if (abort) {
                    return;
                }
                // A new latch for each package makes the thread wait for that package's callback
                // before reading the observer's shared stats and succeeded fields.
                CountDownLatch count = new CountDownLatch(1);
                String packageName = mPkgList.get(i).packageName;
                mSizeObserver.invokeGetSize(packageName, count);
                try {
                    count.await();
                }
                catch (InterruptedException e) {
                    Log.i(TAG, "Failed computing size for pkg : " + packageName);
                }
                PackageStats pStats = mSizeObserver.stats;
                boolean succeeded = mSizeObserver.succeeded;
                // Failed or missing stats add nothing. For example, cache sizes of 4096 and 8192
                // with one failure in between give a total of 12288.
                if ((succeeded) && (pStats != null)) {
                    totalSize += pStats.cacheSize ;
                }
            }
            // The total is stored from this worker thread, but the view is updated through
            // runOnUiThread.
            mConf.setCacheSize(totalSize);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCacheSizeView(false);
                }
            });
        }
    }

    /**
     * One observer is reused for every package in a TaskRunner scan; its fields hold the result of
     * the latest request.
     */
    class SizeObserver extends IPackageStatsObserver.Stub {
        /**
         * Replaced on each invokeGetSize, so the callback counts down the latch of the current
         * request.
         */
        private CountDownLatch mCount;
        PackageStats stats;
        boolean succeeded;
        private PackageManager mPm;

        public SizeObserver(PackageManager pm) {
            mPm = pm;
        }

        public void invokeGetSize(String packageName, CountDownLatch count) {
            mCount = count;
            try {
                // getPackageSizeInfo is hidden, so it is called through reflection
                Method getSizeInfo = PackageManager.class.getDeclaredMethod("getPackageSizeInfo", String.class,
                    Class.forName("android.content.pm.IPackageStatsObserver"));
                // The observer passes itself in, so the result arrives later through
                // onGetStatsCompleted, not as a return value.
                getSizeInfo.invoke(mPm, packageName, this);
            }
            catch (Throwable e) {
                // On failure the latch is released here, so run does not wait forever. Because
                // succeeded is false, any stats left from an earlier package are not added.
                succeeded = false;
                mCount.countDown();
                e.printStackTrace();
            }
        }

        /**
         * This is the IPackageStatsObserver callback: it stores the result before counting down,
         * so run sees both fields once await returns.
         */
        public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
            succeeded = pSucceeded;
            stats = pStats;
            mCount.countDown();
        }
    }
}
