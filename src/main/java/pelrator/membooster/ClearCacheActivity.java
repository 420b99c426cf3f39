/*
 * Shows each app's cache size and the total, and clears all cache when the button is tapped.
 * onCreate builds the views and starts a TaskRunner with this activity as its finish listener.
 * When the runner reports back, onFinish reads the runner's package list, cache sizes and total,
 * and fills the list and the header. A tap on the clear button calls Util.clearAllCache, reports
 * RESULT_OK and closes the activity.
 */
package pelrator.membooster;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import pelrator.membooster.util.TaskRunner;
import pelrator.membooster.util.Util;

import java.util.ArrayList;

/**
 * Lists the apps that hold cache, with their sizes and the total, and clears it.
 */
public class ClearCacheActivity extends SherlockActivity implements TaskRunner.OnTaskFinish, View.OnClickListener {
    private TaskRunner mTaskRunner;
    private ListView mListCache;
    private TextView mTextTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_cache);
        mListCache = (ListView) findViewById(R.id.listCache);
        mTextTotal = (TextView) findViewById(R.id.text_cache_info);
        // The placeholder text stays until onFinish replaces it with the total.
        mTextTotal.setText(R.string.cache_updating);
        findViewById(R.id.clearCache).setOnClickListener(this);
        mTaskRunner = new TaskRunner(this);
        mTaskRunner.setOnTaskFinish(this);
        mTaskRunner.start();
    }

    @Override
    public void onFinish() {
        // All view work goes through runOnUiThread, so the views are touched on the main thread
        // whichever thread the runner calls back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                ArrayList<String> rows = new ArrayList<String>();
                // getPkgs and getCacheSize are read as parallel lists: entry i of the sizes
                // belongs to package i.
                for (int i = 0; i < mTaskRunner.getPkgs().size(); i++) {
                    String packageName = mTaskRunner.getPkgs().get(i);
                    // If getApplicationInfo throws NameNotFoundException, the row shows the
                    // package name instead of a label.
                    CharSequence label = packageName;
                    try {
                        label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
                    }
                    catch (PackageManager.NameNotFoundException e) {}
                    rows.add(label + ": " + Formatter.formatShortFileSize(ClearCacheActivity.this,
                        mTaskRunner.getCacheSize().get(i)));
                }
                mListCache.setAdapter(new ArrayAdapter<String>(ClearCacheActivity.this,
                    android.R.layout.simple_list_item_1, rows));
                mTextTotal.setText(getString(R.string.cache_size_total,
                    Formatter.formatShortFileSize(ClearCacheActivity.this, mTaskRunner.getTotalSize())));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Any Throwable from the clear becomes a failure toast. The result is RESULT_OK and the
        // activity finishes either way.
        try {
            Util.clearAllCache(this);
        }
        catch (Throwable t) {
            Toast.makeText(this, R.string.app_cache_clear_fail, Toast.LENGTH_SHORT).show();
        }
        setResult(RESULT_OK);
        finish();
    }
}
