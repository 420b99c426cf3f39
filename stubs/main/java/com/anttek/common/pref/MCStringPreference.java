// Stand-in for the outside preference library: a String kept in the default SharedPreferences.
package com.anttek.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MCStringPreference {
    private final SharedPreferences mPref;
    private final String mKey;

    public MCStringPreference(Context context, String key) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = key;
    }

    public String getValue(String defValue) {
        return mPref.getString(mKey, defValue);
    }

    public void setValue(String value) {
        mPref.edit().putString(mKey, value).commit();
    }
}
