/*
 * Prints what the running-apps screen shows, line by line: the memory and cache header lines, then
 * one padded row per app with its title, its memory text and a whitelist mark. Nothing is
 * asserted, so the test fails only if setUp, launch or a view lookup throws.
 */
package pelrator.membooster;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

/**
 * The start (host only): the device stand-in gets its processes and apps, the manifest's launcher
 * activity is launched, and the running-apps screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Device.setUp(RuntimeEnvironment.getApplication());
        Activity activity = Device.launch(RuntimeEnvironment.getApplication());
        ListView list = (ListView) activity.findViewById(R.id.listViewRunning);
        ListAdapter adapter = list.getAdapter();
        View header = adapter.getView(0, null, list);
        System.out.println(((TextView) header.findViewById(R.id.totalMemory)).getText());
        System.out.println(((TextView) header.findViewById(R.id.text_cache_info)).getText());
        // Starts at 1 because position 0 is the header row printed above.
        for (int i = 1; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(String.format("%-16s %10s %s", ((TextView) row.findViewById(R.id.title)).getText(),
                ((TextView) row.findViewById(R.id.memory)).getText(),
                row.findViewById(R.id.viewWhiteList).getVisibility() == View.VISIBLE ? "[whitelist]" : ""));
        }
    }
}
