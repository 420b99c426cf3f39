// Stand-in for the outside preference library: an int kept in the default SharedPreferences
// under the key that the string resource keyId holds.
package com.anttek.common.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MCIntegerPreference {
    private final SharedPreferences mPref;
    private final String mKey;

    public MCIntegerPreference(Context context, int keyId) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mKey = context.getString(keyId);
    }

    public int getValue(int defValue) {
        return mPref.getInt(mKey, defValue);
    }

    public void setValue(int value) {
        mPref.edit().putInt(mKey, value).commit();
    }
}
