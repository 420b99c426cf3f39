// Licence server stand-in (test scope): the pro key app's licence check. It is not rebuilt
// here; it answers every check request with a rejection.
package stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import pelrator.membooster.R;

public class LicenseServer extends BroadcastReceiver {

    public static void install(Context context) {
        context.registerReceiver(new LicenseServer(), new IntentFilter(context.getString(R.string.action_check_license)));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent(context.getString(R.string.action_reject_license)));
    }
}
