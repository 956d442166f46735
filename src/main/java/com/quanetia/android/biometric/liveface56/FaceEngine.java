package com.quanetia.android.biometric.liveface56;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Face engine interface.
 */
public interface FaceEngine {
    // Maximum number of cacheable facial identities.
    int MAX_CACHED_FACES = 512;

    // Expired time in milliseconds.
    int EXPIRY_MILLIS = 5000;

    /**
     * Initialize the face engine.
     *
     * @param context Context object, such as {@code Application} instance.
     * @return Returns {@code 0} if initialization succeeds, or non {@code 0} if initialization fails.
     */
    int initialize(Context context);

    /**
     * Set the log level.
     *
     * @param level Log level.
     */
    @SuppressWarnings("SameParameterValue")
    void setLogLevel(int level);

    /**
     * Set the configuration items.
     *
     * @param item Configuration items.
     * @param value Item value.
     */
    @SuppressWarnings("SameParameterValue")
    void configure(int item, int value);

    /**
     * Detect faces on the encoded image data.
     *
     * @param data Image data.
     * @param width Image width.
     * @param height Image height.
     * @param rotationDegrees Image rotation.
     * @return Returns the number of detected faces. If the value is {@code 0}, there are no faces.
     */
    int detectFromEncoded(byte[] data,
                          int width,
                          int height,
                          int rotationDegrees);

    /**
     * Detect faces on the NV21 image data.
     *
     * @param data Image data.
     * @param width Image width.
     * @param height Image height.
     * @param rotationDegrees Image rotation.
     * @return Returns the number of detected faces. If the value is {@code 0}, there are no faces.
     */
    int detectFromNv21(byte[] data,//NOSONAR
                       int width,
                       int height,
                       int rotationDegrees);

    /**
     * Detect faces on the bitmap image data.
     *
     * @param bitmap Bitmap image.
     * @param rotationDegrees Image rotation.
     * @return Returns the number of detected faces. If the value is {@code 0}, there are no faces.
     */
    int detectFromBitmap(Bitmap bitmap, int rotationDegrees);

    /**
     * Get the facial identity of the specified position.
     *
     * @param index Face index.
     * @return Returns the facial identity of the specified position.
     *         The valid identity may change after a while.
     */
    long getFaceHandle(int index);

    /**
     * Get the facial rectangle.
     *
     * @param handle Facial identity.
     * @return Facial rectangle.
     */
    Rect getFaceRect(long handle);

    /**
     * Get the facial liveness value.
     *
     * @param handle Facial identity.
     * @return Returns the liveness value.
     */
    int getLiveness(long handle);

    /**
     * Get the facial pose.
     *
     * @param handle Identify identity.
     * @return Returns a 3-element floating-point array containing the result.
     *         The angles are yaw, pitch, and roll.
     */
    float[] getPose(long handle);

    /**
     * Get the face additional attribute.
     *
     * @param handle Identify identity.
     * @param type Attribute type: {@code 0} for age, {@code 1} for gender,
     *             {@code 2} for image quality.
     * @return Returns the attribute value.
     */
    int getAttribute(long handle, int type);

    /**
     * Get the template data of a face.
     *
     * @param handle Handle of the face.
     * @return Returns facial template.
     */
    byte[] getTemplate(long handle);

    /**
     * Extract the feature for a face.
     *
     * @param handle Handle of the face.
     * @return Returns the face feature data.
     */
    byte[] extractFeature(long handle);

    /**
     * Release the handle of a face.
     *
     * @param handle Handle of the face.
     */
    void releaseFace(long handle);

    /**
     * Compare face feature or template.
     *
     * @param lhs Left hand side data.
     * @param rhs Right hand side data.
     * @return The matching score.
     */
    int compareFeatures(byte[] lhs, byte[] rhs);//NOSONAR

    /**
     * Release all resources held.
     */
    void releaseAll();

    /**
     * Identify the feature against all enrolled faces.
     *
     * @param feature The feature to identify.
     * @param threshold The score threshold.
     *                  If the matching score is less than the threshold, the feature does not match.
     * @param limitCount Result limit.
     * @return The matching results.
     */
    MatchResult[] identify(byte[] feature, int threshold, int limitCount);//NOSONAR

    /**
     * Register a face.
     *
     * @param faceId Identifier of the person associated with the template.
     * @param data Template or feature data.
     * @return Returns {@code true} if the face is successfully enrolled,
     *         or {@code false} if the method fails.
     */
    boolean registerFace(String faceId, byte[] data);

    /**
     * Remove the specified face.
     *
     * @param faceId The identifier associated with the template.
     * @return Returns {@code true} if the face is successfully removed,
     *         or {@code false} if the method fails.
     */
    boolean removeFace(String faceId);

    /**
     * Remove all identifiable faces.
     *
     * @return Returns {@code true} if all identifiable faces are successfully removed,
     *         or {@code false} if the method fails.
     */
    boolean clearFaceGroup();

    /**
     * Get the total number of identifiable faces.
     *
     * @return Returns the number of identifiable faces.
     */
    int getFaceGroupCount();
}
