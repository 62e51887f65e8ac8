/*
 * Counts nested users of a partial CPU wake lock and a high-performance Wi-Fi lock so they share
 * one pair. The first acquire creates and acquires both locks, and the release matching the last
 * outstanding acquire releases both and drops them. Each acquire needs one matching release.
 */
package com.melvenia.ftpclientlibrary;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public final class WakeLockManager {

  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private int refCount;

  public void acquire() {
    if (refCount == 0) {
      String tag = App.instance().getPackageName();
      PowerManager powerManager = (PowerManager) App.instance().getSystemService(Context.POWER_SERVICE);
      // If either system service is unavailable, that lock is skipped and stays null, and release
      // then skips it as well.
      if (powerManager != null) {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();
      }
      WifiManager wifiManager = (WifiManager) App.instance().getSystemService(Context.WIFI_SERVICE);
      if (wifiManager != null) {
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag);
        wifiLock.acquire();
      }
    }
    refCount++;
  }

  public void release() {
    // A release while the count is already zero is ignored, so the count never goes below zero.
    if (refCount > 0) {
      refCount--;
      if (refCount == 0) {
        if (wifiLock != null) {
          wifiLock.release();
          wifiLock = null;
        }
        if (wakeLock != null) {
          wakeLock.release();
          wakeLock = null;
        }
      }
    }
  }

}
