/*
 * Checked exception carrying only a message, thrown by FaceSDKHandler on invalid arguments.
 */
package facesdk.face;

public class FaceException extends Exception {
    public FaceException(String message) {
        super(message);
    }
}
