/*
 * Stores and reads a license status per key as an integer preference, and carries license checks
 * over broadcasts. sendLicenseCheckingRequest sends a check-license action, and register installs
 * a ResultReceiver that turns the accept and reject actions into calls on a LicenseStatusCallBack.
 * All action names come from string resources, so the sending and receiving sides only match while
 * they resolve the same strings.
 */
package pelrator.membooster.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.anttek.common.pref.MCIntegerPreference;

import pelrator.membooster.R;

public class LicenseUtil {
    /**
     * Status codes kept in the preference; NAN (0) is what a key reads as before any status has
     * been set.
     */
    public static int LICENSE_STATUS_NAN = 0;
    public static int LICENSE_STATUS_VALID = 1;
    public static int LICENSE_STATUS_NO = 2;

    /**
     * Returns the status stored under keyId, or LICENSE_STATUS_NAN when nothing has been stored
     * yet.
     */
    public static int getLastLicenseStatus(Context context, int keyId) {
        MCIntegerPreference status = new MCIntegerPreference(context, keyId);
        return status.getValue(LICENSE_STATUS_NAN);
    }

    public static void setLicenseStatus(Context context, int keyId, int value) {
        MCIntegerPreference status = new MCIntegerPreference(context, keyId);
        status.setValue(value);
    }

    /**
     * True only for an explicit LICENSE_STATUS_NO, so an unset (NAN) key and a VALID key both give
     * false.
     */
    public static boolean isInvalidLicenseStatus(Context context, int keyId) {
        return getLastLicenseStatus(context, keyId) == LICENSE_STATUS_NO;
    }

    public static void sendLicenseCheckingRequest(Context context) {
        Intent intent = new Intent(context.getString(R.string.action_check_license));
        context.sendBroadcast(intent);
    }

    /**
     * Registers on the given context for both result actions; the returned receiver is the handle
     * to pass to unregisterReceiver later.
     */
    public static BroadcastReceiver register(Context context, LicenseStatusCallBack callback) {
        ResultReceiver receiver = new ResultReceiver(callback);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(context.getString(R.string.action_reject_license));
        filter.addAction(context.getString(R.string.action_accept_license));
        context.registerReceiver(receiver, filter);
        
        return receiver;
    }

    public static class ResultReceiver extends BroadcastReceiver {
        private LicenseStatusCallBack mCallBack;

        public ResultReceiver(LicenseStatusCallBack callback) {
            mCallBack = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent with no action, or with any other action, is ignored and the callback is
            // not called.
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(context.getString(R.string.action_reject_license))) {
                    mCallBack.onLicenseRejected();
                } else if (action.equals(context.getString(R.string.action_accept_license))) {
                    mCallBack.onLicenseAccepted();
                }
            }
        }
    }

    public interface LicenseStatusCallBack {
        public void onLicenseRejected();

        public void onLicenseAccepted();
    }
}
