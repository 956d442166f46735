/*
 * Forwards hardware-id, fingerprint and licence calls to FaceUtils, and hands out a
 * FaceEngineImpl2 only after a licence check. createFaceEngine first asks whether the device is
 * already licensed. If it is not, it applies the licence file once and checks again. Only then
 * does it initialize the engine, and every failure is logged and turned into null.
 */
package com.quanetia.android.biometric.liveface56;

import android.content.Context;

/**
 * Entry of the library: licence calls, and the face engine once the licence holds.
 */
public final class ZKLiveFaceService {

    private ZKLiveFaceService() {
    }

    public static String getHardwareId() {
        return FaceUtils.getHardwareId();
    }

    public static String getDeviceFingerprint() {
        return FaceUtils.getDeviceFingerprint();
    }

    /**
     * Returns 0 on success, -7 when there is no license data, otherwise the licence error code.
     */
    public static int applyLicense(String fileName, byte[] license) {
        return FaceUtils.applyLicense(fileName, license);
    }

    /**
     * Returns an initialized engine, or null when the licence does not hold or initialization
     * fails. An unlicensed device first applies the licence file at LICENSE_PATH.
     */
    public static FaceEngine createFaceEngine(Context context) {
        if (!isLicensed()) {
            // The return code here only feeds the log message. The second isLicensed call decides,
            // so a refused licence and a licence that still does not hold end the same way.
            int ret = FaceUtils.applyLicense(LiveFaceConstants.LICENSE_PATH, null);
            if (!isLicensed()) {
                LiveFaceConstants.error("No valid license, applyLicense ret=" + ret);
                return null;
            }
        }
        FaceEngine engine = new FaceEngineImpl2();
        // Each call builds a fresh engine. A non-zero initialize result is not passed on: the
        // caller only gets null.
        if (engine.initialize(context) != 0) {
            LiveFaceConstants.error("Initialize face engine failed");
            return null;
        }
        return engine;
    }

    /**
     * Either a valid stored licence or an authorized chip is enough on its own.
     */
    private static boolean isLicensed() {
        return FaceUtils.isLicenseValid() || FaceUtils.isChipAuthorized();
    }
}
