/*
 * Receives the result of a package-data removal and does nothing with it, since onRemoveCompleted
 * has an empty body.
 */
package android.content.pm;

/**
 * The observer that Util.cleanAllCache hands to the hidden PackageManager.freeStorageAndNotify.
 * Nothing waits for the answer, so it only receives it.
 */
public class PackageDataObserver extends IPackageDataObserver.Stub {
    @Override
    public void onRemoveCompleted(String packageName, boolean succeeded) {
    }
}
