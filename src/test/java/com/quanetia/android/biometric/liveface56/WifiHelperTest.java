/*
 * Robolectric test that setWifiEnabledBlocking has already taken effect when it returns:
 * isWifiEnabled2 reads off, then on. Switching off first keeps the test meaningful even if Wi-Fi
 * starts enabled.
 */
package com.quanetia.android.biometric.liveface56;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiHelperTest {

    @Test
    public void turnsWifiOffAndOn() {
        Context context = RuntimeEnvironment.getApplication();
        WifiHelper.setWifiEnabledBlocking(context, false);
        assertFalse(WifiHelper.isWifiEnabled2(context));
        WifiHelper.setWifiEnabledBlocking(context, true);
        assertTrue(WifiHelper.isWifiEnabled2(context));
    }
}
