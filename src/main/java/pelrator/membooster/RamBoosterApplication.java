/*
 * At process start, checks whether the package named by R.string.target_package is installed. If
 * it is, registers itself for licence answers and sends a check. An accepted or rejected answer is
 * saved under R.string.key_license_status through LicenseUtil. hasPro combines the install check
 * with that saved status, so it can be called from anywhere that has a Context.
 */
package pelrator.membooster;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import pelrator.membooster.util.LicenseUtil;

/**
 * Asks the pro key's licence server for its answer when the key is installed, and stores it.
 */
public class RamBoosterApplication extends Application implements LicenseUtil.LicenseStatusCallBack {

    @Override
    public void onCreate() {
        super.onCreate();
        if (isProKeyInstalled(this)) {
            LicenseUtil.register(this, this);
            LicenseUtil.sendLicenseCheckingRequest(this);
        }
    }

    @Override
    public void onLicenseRejected() {
        LicenseUtil.setLicenseStatus(this, R.string.key_license_status, LicenseUtil.LICENSE_STATUS_NO);
    }

    @Override
    public void onLicenseAccepted() {
        LicenseUtil.setLicenseStatus(this, R.string.key_license_status, LicenseUtil.LICENSE_STATUS_VALID);
    }

    /** Pro only while the pro key is installed and its licence has not been rejected. */
    public static boolean hasPro(Context context) {
        return isProKeyInstalled(context)
                && !LicenseUtil.isInvalidLicenseStatus(context, R.string.key_license_status);
    }

    private static boolean isProKeyInstalled(Context context) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that is the only way this method returns false.
        try {
            context.getPackageManager().getPackageInfo(context.getString(R.string.target_package), 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
