// Stand-in for the outside preference library: a boolean kept in the default SharedPreferences.
package com.anttek.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MCBooleanPreference {
    private final SharedPreferences mPref;
    private final String mKey;

    public MCBooleanPreference(Context context, String key) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = key;
    }

    public boolean getValue(boolean defValue) {
        return mPref.getBoolean(mKey, defValue);
    }

    public void setValue(boolean value) {
        mPref.edit().putBoolean(mKey, value).commit();
    }
}
