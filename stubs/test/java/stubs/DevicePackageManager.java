// Device stand-in (test scope): the device's package manager under Robolectric, where
// freeStorageAndNotify does nothing. Here it empties the cache of every installed package that
// has sizes, then tells the observer.
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Map;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {

    /**
     * freeStorageSize is ignored and every cache is emptied. Android clears caches only until that
     * much storage is free.
     */
    @Implementation
    @Override
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        try {
            Field field = ShadowPackageManager.class.getDeclaredField("packageStatsMap");
            field.setAccessible(true);
            for (PackageStats stats : ((Map<String, PackageStats>) field.get(null)).values()) {
                stats.cacheSize = 0;
            }
            if (observer != null) {
                observer.onRemoveCompleted(null, true);
            }
        }
        catch (ReflectiveOperationException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
