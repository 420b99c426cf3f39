/*
 * Scans every installed application on a background thread, collecting those with a non-zero cache
 * and summing their cache bytes. For each package, run() gives SizeObserver a fresh one-count
 * latch. The observer requests the stats and releases the latch either from the stats callback or
 * when the request throws. run() blocks on that latch and then reads the result the observer left
 * in its fields. Results go into the parallel pkgs and cacheSize lists, and completion is
 * signalled through finished and the optional OnTaskFinish callback.
 */
package pelrator.membooster.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class TaskRunner extends Thread {
	final static int MSG_PKG_SIZE = 8;

	private static final String TAG = "TASK";

	private List<ApplicationInfo> mPkgList;
	private SizeObserver mSizeObserver;
	/**
	 * Checked once per package, so setAbort lets the current request finish but skips the rest;
	 * after an abort, finished stays false and onFinish is never called.
	 */
	volatile boolean abort = false;

	ArrayList<String> pkgs;
	long totalSize = 0;
	/**
	 * Parallel to pkgs: entry i holds the cache size in bytes of package i.
	 */
	ArrayList<Long> cacheSize;

	volatile boolean finished = false;
    
    public interface OnTaskFinish {
    	void onFinish();
    }
    
    OnTaskFinish mOnTaskFinish = null;
    public void setOnTaskFinish(OnTaskFinish onTaskFinish) {
    	this.mOnTaskFinish = onTaskFinish;
    }

	public long getTotalSize() {
		return totalSize;
	}

	public ArrayList<String> getPkgs() {
		return pkgs;
	}

	public ArrayList<Long> getCacheSize() {
		return cacheSize;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setAbort() {
		this.abort = true;
	}

	public TaskRunner(Context context) {
		PackageManager mPm = context.getPackageManager();

		// Snapshot taken at construction, so packages installed later are not scanned.
		mPkgList = mPm.getInstalledApplications(0);
		mSizeObserver = new SizeObserver(mPm);

		pkgs = new ArrayList<String>();
		cacheSize = new ArrayList<Long>();

	}

	@Override
	public void run() {
		int size;
		finished = false;
		size = mPkgList.size();

		for (int i = 0; i < size; i++) {
			if (abort) {
				return;
			}
			// A new latch for each package, so each await waits only for that package's own
			// result.
			CountDownLatch count = new CountDownLatch(1);
			String packageName = mPkgList.get(i).packageName;
			mSizeObserver.invokeGetSize(packageName, count);
			try {
				count.await();
			} catch (InterruptedException e) {
				Log.i(TAG, "Failed computing size for pkg : " + packageName);
			}
			PackageStats pStats = mSizeObserver.stats;
			boolean succeeded = mSizeObserver.succeeded;
			// Failed or null stats are skipped. A zero-byte cache adds nothing to totalSize and
			// keeps the package out of both lists.
			if (succeeded && pStats != null) {
				totalSize += pStats.cacheSize;
				if (pStats.cacheSize > 0) {
					pkgs.add(packageName);
					cacheSize.add(pStats.cacheSize);
				}
			}
		}

		finished = true;
		if (mOnTaskFinish != null) {
			// onFinish runs on this worker thread, not on the thread that started the runner.
			mOnTaskFinish.onFinish();
		}
	}
	
	class SizeObserver extends IPackageStatsObserver.Stub {
		private PackageManager mPm;
		/**
		 * Latch of the request in flight, replaced on every invokeGetSize call.
		 */
		private CountDownLatch mCount;
		PackageStats stats;
		boolean succeeded;

		public SizeObserver(PackageManager pm) {
			mPm = pm;

		}

		public void invokeGetSize(String packageName, CountDownLatch count) {
			// Save count
			mCount = count;
			// Invoke the hidden method through reflection
			try {
				Method getPackageSizeInfo = PackageManager.class
						.getDeclaredMethod("getPackageSizeInfo", String.class,
								Class.forName("android.content.pm.IPackageStatsObserver"));
				getPackageSizeInfo.invoke(mPm, packageName, SizeObserver.this);
			} catch (Throwable e) {
				succeeded = false;
				// Mark completed
				mCount.countDown();
				e.printStackTrace();
			}
		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
			succeeded = pSucceeded;
			stats = pStats;
			// Mark completed
			mCount.countDown();
		}
	}
}
