/*
 * Switches Wi-Fi on or off through WifiManager; when switching on, setWifiEnabledBlocking waits by
 * polling isWifiEnabled2 until the radio reports enabled or the retries run out. Errors are
 * printed and swallowed, so neither method throws.
 */
package com.quanetia.android.biometric.liveface56;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class WifiHelper {

    public static void setWifiEnabledBlocking(final Context context, final boolean enabled) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(enabled);
            if (enabled) {
                // Twenty polls 300 ms apart bound the wait at about 6 seconds, and the method
                // returns either way without reporting whether Wi-Fi came up.
                int retryCount = 20;
                boolean wifiEnabled;
                do {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    wifiEnabled = isWifiEnabled2(context);
                    if (wifiEnabled) {
                        break;
                    } else {
                        retryCount--;
                    }
                } while (retryCount > 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isWifiEnabled2(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reports true when the state cannot be read, which ends the wait loop early instead of
        // polling the full time.
        return true;
    }

}
