package com.melvora.pluggappen;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * One process-wide wake lock, shared by the alarm receiver and the plugin.
 */
public class KeepAlive {

	private static PowerManager.WakeLock lockStatic=null;
	
	public static void acquireStaticWakeLock(Context context) {
		getLock(context).acquire();
		Log.d("KeepAlive", "acquire()");
	}
	
	/**
	 * Returns true only when a lock existed. It releases every acquire and drops the lock, so the
	 * next acquire creates a new one.
	 */
	public static boolean releaseStaticWakeLock() {
		Log.d("KeepAlive", "releaseStaticWakelock()");
		boolean lockExisted = false;
		if (lockStatic==null) {
			Log.d("KeepAlive", "lockStatic == null");
		} else {
			Log.d("KeepAlive", "lockStatic.release();");
			while (lockStatic.isHeld()) lockStatic.release();
			lockStatic=null;
			lockExisted=true;
		}
		return (lockExisted);
	}
	
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic==null) {
			PowerManager mgr=(PowerManager)context.getSystemService(Context.POWER_SERVICE);

			lockStatic=mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Pluggappen.lockStatic");
			// Reference counted: every acquire needs its own release before the CPU may sleep.
			lockStatic.setReferenceCounted(true);
		}
		return (lockStatic);
	}
}
