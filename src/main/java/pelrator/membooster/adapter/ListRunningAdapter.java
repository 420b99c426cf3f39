/*
 * Binds a list of DetailProcess entries to rows and tracks which packages the user has ticked. The
 * ticked names live in the adapter, not in the recycled views, so ticks survive scrolling; callers
 * read them through SetListCheck. Each bind also asks DataHelper whether the package is
 * whitelisted, to show or hide its mark.
 */
package pelrator.membooster.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import pelrator.membooster.R;
import pelrator.membooster.db.DataHelper;
import pelrator.membooster.model.DetailProcess;

import java.util.ArrayList;

/**
 * A row per running process: icon, title, memory, a tick box and the whitelist mark.
 */
public class ListRunningAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<DetailProcess> mList;
    /**
     * Holds package names, so two processes of the same package share one tick.
     */
    private final ArrayList<String> mListCheck = new ArrayList<String>();

    public ListRunningAdapter(Context context, ArrayList<DetailProcess> list) {
        mContext = context;
        mList = list;
    }

    /** The live list of ticked package names. */
    public ArrayList<String> SetListCheck() {
        // Returns the list itself, not a copy. Later ticks show up in it, and changes made by a
        // caller change which rows are ticked.
        return mListCheck;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DetailProcess getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_running, parent, false);
        }
        final DetailProcess dp = getItem(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(dp.getAppinfo().loadIcon(
            mContext.getPackageManager()));
        ((TextView) convertView.findViewById(R.id.title)).setText(dp.getTitle());
        ((TextView) convertView.findViewById(R.id.memory)).setText(Formatter.formatFileSize(mContext, dp.mem));
        convertView.findViewById(R.id.viewWhiteList).setVisibility(
            DataHelper.getInstance(mContext).CheckData(dp.getPackageName()) ? View.VISIBLE : View.INVISIBLE);
        CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
        // The listener is cleared first because a recycled row still carries the previous row's
        // listener. Without this, setChecked would fire that listener and add or remove the wrong
        // package.
        check.setOnCheckedChangeListener(null);
        check.setChecked(mListCheck.contains(dp.getPackageName()));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Removing before adding keeps at most one copy of a name, even if the box reports
                // checked twice.
                mListCheck.remove(dp.getPackageName());
                if (isChecked) {
                    mListCheck.add(dp.getPackageName());
                }
            }
        });
        return convertView;
    }
}
