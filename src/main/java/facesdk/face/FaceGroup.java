/*
 * Wraps a group handle in a private field with no getter; FaceNative methods receive the whole
 * object.
 */
package facesdk.face;

public class FaceGroup {
    private long faceGroupHandle = 0;

    public FaceGroup(long faceGroupHandle) {
        this.faceGroupHandle = faceGroupHandle;
    }
}
