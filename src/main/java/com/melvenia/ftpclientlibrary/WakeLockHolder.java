/*
 * Reference-counted pair of a partial CPU wake lock and a high-performance Wi-Fi lock, both tagged
 * with the package name. The first acquire takes both locks and the last matching release frees
 * them; calls in between only change the count, so every acquire needs exactly one release.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

final class WakeLockHolder {

	private final WifiManager.WifiLock wifiLock;
	private final PowerManager.WakeLock wakeLock;

	private int lockCount;

	WakeLockHolder() {
		ClientApplication context = ClientApplication.getInstance();
		String lockTag = context.getPackageName();
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockTag);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, lockTag);
	}

	void acquire() {
		lockCount++;
		if (lockCount == 1) {
			wakeLock.acquire();
			wifiLock.acquire();
		}
	}

	void release() {
		lockCount--;
		if (lockCount == 0) {
			// The locks are released in the reverse of the order they were acquired.
			wifiLock.release();
			wakeLock.release();
		}
	}

}
