/*
 * Checks two things. The widget's free-memory text should follow an update only while pro is on.
 * Pro should need both the package named by target_package to be installed and a licence check
 * that was not rejected. The stages run in one test because each stage starts from the state the
 * previous one left.
 */
package pelrator.membooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import pelrator.membooster.service.RamBoosterWidget_2x1;
import pelrator.membooster.util.LicenseUtil;
import pelrator.membooster.util.Util;
import stubs.Device;
import stubs.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class RamBoosterApplicationTest {

    @Test
    public void proNeedsTheKeyAndALicenceThatTheServerRefuses() throws Exception {
        RamBoosterApplication app = (RamBoosterApplication) RuntimeEnvironment.getApplication();
        Device.setUp(app);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget returns the new widget id, and getViewFor gives that widget's view. Later
        // asserts read free from this same view after each updateWidget, so they rely on updates
        // being applied to it.
        View widget = widgets.getViewFor(widgets.createWidget(RamBoosterWidget_2x1.class, R.layout.widget_ram));
        TextView free = (TextView) widget.findViewById(R.id.widget_free_memory);
        // Device.setUp lists seven processes, six of them besides this app's own, which matches
        // the expected count.
        assertEquals("Apps running: 6", ((TextView) widget.findViewById(R.id.widget_apps_running)).getText().toString());
        // Without pro the update is expected to have no effect. free still shows Device's 600 MiB
        // (629,145,600 bytes), which formatFileSize prints as 629 MB.
        Util.updateWidget(app, 1000L * 1000 * 1000, 3);
        assertFalse(RamBoosterApplication.hasPro(app));
        assertEquals("629 MB", free.getText().toString());

        PackageInfo key = new PackageInfo();
        key.packageName = app.getString(R.string.target_package);
        // Installing a package under the target_package name is what turns hasPro on. The same
        // 10^9-byte update should then appear as 1.00 GB.
        shadowOf(app.getPackageManager()).installPackage(key);
        assertTrue(RamBoosterApplication.hasPro(app));
        Util.updateWidget(app, 1000L * 1000 * 1000, 3);
        assertEquals("1.00 GB", free.getText().toString());

        // The receiver must be registered before onCreate so that it can answer the licence check
        // with a rejection. Idling the main looper delivers the broadcasts. After that the stored
        // status is NO, and hasPro is false even though the package is installed.
        LicenseServer.install(app);
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LicenseUtil.LICENSE_STATUS_NO, LicenseUtil.getLastLicenseStatus(app, R.string.key_license_status));
        assertFalse(RamBoosterApplication.hasPro(app));
    }
}
