/*
 * Declares the native entry points that FaceSDKHandler wraps with null checks and input
 * validation. The static block loads four shared libraries in the listed order when the class is
 * first initialised, before any native method is bound. Faces returned by detection are passed
 * back into the attribute, extraction and release calls, and groups follow a create, insert,
 * remove or reset, release sequence.
 */
package facesdk.face;

import android.graphics.Bitmap;

import facesdk.face.types.FaceAgeGender;
import facesdk.face.types.FaceCompareResult;
import facesdk.face.types.FacePose;

/**
 * 整合 native 端功能
 */
public class FaceNative {
    static {
        // If any library fails to load, UnsatisfiedLinkError is thrown during class initialisation
        // and every later use of FaceNative fails.
        System.loadLibrary("facesdk-new");

        System.loadLibrary("search");

        System.loadLibrary("implementation");

        System.loadLibrary("facesdk");
    }

    public static native boolean init(FaceModels models);
    public static native Face[] detectFromBitmap(Bitmap bitmap, int cameraType);
    public static native Face[] detectFromNV21(byte[] data, int width, int height, int cameraType);
    public static native float getBlurAttribute(Face currentFace);
    public static native FacePose getPoseAttribute(Face currentFace);
    public static native FaceAgeGender getAgeGenderAttribute(Face currentFace);
    public static native byte[] extract(Face currentFace);
    public static native float getLiveness(Face currentFace);
    /**
     * Takes two feature arrays as produced by extract and returns a float score.
     */
    public static native float compare(byte[] feature1, byte[] feature2);
    public static native boolean release();
    public static native void releaseFace(Face currentFace);
    public static native FaceCompareResult identifyFromFaceGroup(byte[] targetFeature, FaceGroup faceGroup);
    public static native FaceGroup createFaceGroup();
    public static native boolean insertFaceGroup(byte[] feature, long faceId, FaceGroup faceGroup);
    public static native boolean removeFaceGroup(long faceId, FaceGroup faceGroup);
    public static native int getFaceGroupCount(FaceGroup faceGroup);
    /**
     * FaceSDKHandler.resetFaceGroup calls this method under this exact name.
     */
    public static native boolean resetFaceFaceGroup(FaceGroup faceGroup);
    public static native boolean releaseFaceGroup(FaceGroup faceGroup);
}
