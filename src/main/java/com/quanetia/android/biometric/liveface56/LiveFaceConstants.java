/*
 * Holds the asset names of the six model files that FaceEngineImpl.initialize copies out and
 * loads, config paths under the external storage root, and logging helpers that share one tag.
 * Nothing is instantiated; everything is static.
 */
package com.quanetia.android.biometric.liveface56;

import android.os.Environment;
import android.util.Log;

final class LiveFaceConstants {

    private static final String TAG = "ZKLiveFace5.6";
    public static final String PREFIX = "ZKLiveFace.";
    public static final boolean DEBUG = false;

    private LiveFaceConstants() {
    }

    /**
     * Computed once when the class loads, from whatever external storage root the platform reports
     * at that moment.
     */
    public static final String CONFIG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.config/";
    public static final String LICENSE_PATH = CONFIG_DIR + "zkliveface56.lic";
    public static final String VERSION = "ZKLiveFace v5.6_005";

    public static final String DETECT_MODEL_FILE = "zkliveface.detect.1.0.0.bin";
    public static final String POSE_MODEL_FILE = "zkliveface.pose.1.0.0.bin";
    public static final String BLUR_MODEL_FILE = "zkliveface.blur.1.0.0.bin";
    public static final String FEATURE_MODEL_FILE = "zkliveface.feature.1.0.0.bin";
    public static final String LIVENESS_MODEL_FILE = "zkliveface.liveness.1.0.0.bin";
    public static final String AGE_GENDER_MODEL_FILE = "zkliveface.age_gender.1.0.0.bin";

    /**
     * Debug messages are dropped, while info, error and verbose go to Logcat under TAG.
     */
    public static void debug(String message) {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

}
