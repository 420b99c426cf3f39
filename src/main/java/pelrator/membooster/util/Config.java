/*
 * Typed getters and setters over the default SharedPreferences. Each call to get makes a new
 * wrapper, so nothing is cached here, and every setter writes with commit, which waits until the
 * value is stored. The keys are plain strings that other readers of the same preferences also use,
 * so renaming one loses its stored value.
 */
package pelrator.membooster.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * The app's own settings, kept in the default SharedPreferences.
 */
public class Config {
    private final SharedPreferences mPref;

    private Config(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Config get(Context context) {
        return new Config(context);
    }

    private boolean getBoolean(String key) {
        // Every boolean getter here goes through this, so a key that was never set reads as true
        // and every display switch starts on.
        return mPref.getBoolean(key, true);
    }

    private void setBoolean(String key, boolean value) {
        mPref.edit().putBoolean(key, value).commit();
    }

    /** Average PSS of the running apps, in bytes; 0 until computed. */
    public long getAverageUsedRAM() {
        return mPref.getLong("average_used_ram", 0);
    }

    public void setAverageUsedRAM(long value) {
        mPref.edit().putLong("average_used_ram", value).commit();
    }

    public boolean isClearCacheConfirm() {
        return getBoolean("clear_cache_confirm");
    }

    public String getListShowApp() {
        // Empty string when no list has been saved.
        return mPref.getString("list_show_app", "");
    }

    public void setListShowApp(String value) {
        mPref.edit().putString("list_show_app", value).commit();
    }

    public boolean getShowAppForgroup() {
        return getBoolean("show_app_forgroup");
    }

    public void setShowAppForgroup(boolean value) {
        setBoolean("show_app_forgroup", value);
    }

    public boolean getShowAppPerce() {
        return getBoolean("show_app_perce");
    }

    public void setShowAppPerce(boolean value) {
        setBoolean("show_app_perce", value);
    }

    public boolean getShowAppVisiable() {
        return getBoolean("show_app_visiable");
    }

    public void setShowAppVisiable(boolean value) {
        setBoolean("show_app_visiable", value);
    }

    public boolean getShowAppService() {
        return getBoolean("show_app_service");
    }

    public void setShowAppService(boolean value) {
        setBoolean("show_app_service", value);
    }

    public boolean getShowAppBackgroup() {
        return getBoolean("show_app_backgroup");
    }

    public void setShowAppBackgroup(boolean value) {
        setBoolean("show_app_backgroup", value);
    }

    public boolean getShowAppEmpty() {
        return getBoolean("show_app_empty");
    }

    public void setShowAppEmpty(boolean value) {
        setBoolean("show_app_empty", value);
    }

    /** Total cache of the installed apps, in bytes; -1 until a scan has finished. */
    public long getCacheSize() {
        return mPref.getLong("cache_size", -1);
    }

    public void setCacheSize(long value) {
        mPref.edit().putLong("cache_size", value).commit();
    }

    /** True on Android 3.x or older (below API 14). */
    public boolean isVersion3OrOlder() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
