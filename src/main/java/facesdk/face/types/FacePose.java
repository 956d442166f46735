/*
 * Plain mutable triple stored as given: nothing here checks ranges or converts units.
 */
package facesdk.face.types;

/**
 * Head pose of a detected face in degrees, as getPoseAttribute gives it.
 */
public class FacePose {
    public float yaw;
    public float pitch;
    public float roll;

    public FacePose(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }
}
