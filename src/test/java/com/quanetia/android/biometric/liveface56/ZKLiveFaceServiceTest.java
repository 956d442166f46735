/*
 * Checks ZKLiveFaceService on a device where every licence is refused. With a licence file at
 * LICENSE_PATH, createFaceEngine's fallback apply runs, fails and gives null. applyLicense then
 * rejects both a file and raw bytes with a non-zero code, and answers -7 when there is no data at
 * all.
 */
package com.quanetia.android.biometric.liveface56;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ZKLiveFaceServiceTest {

    @Test
    public void refusedLicenceGivesNoEngine() {
        // The config directory may be missing on the test machine, and writing the licence file
        // needs it to exist.
        new File(LiveFaceConstants.CONFIG_DIR).mkdirs();
        FaceUtils.writeFileBytes(LiveFaceConstants.LICENSE_PATH, "{\"license\":\"x\"}".getBytes());

        assertNull(ZKLiveFaceService.createFaceEngine(RuntimeEnvironment.getApplication()));
        assertNotEquals(0, ZKLiveFaceService.applyLicense(LiveFaceConstants.LICENSE_PATH, null));
        assertNotEquals(0, ZKLiveFaceService.applyLicense(null, "{\"license\":\"x\"}".getBytes()));
        assertEquals(-7, ZKLiveFaceService.applyLicense(null, null));
        // A path to a file that does not exist counts as no data and gives -7, the same as passing
        // null for both arguments.
        assertEquals(-7, ZKLiveFaceService.applyLicense(LiveFaceConstants.CONFIG_DIR + "none.lic", null));
        assertFalse(ZKLiveFaceService.getHardwareId().isEmpty());
        assertNotNull(ZKLiveFaceService.getDeviceFingerprint());
    }
}
