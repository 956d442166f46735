/*
 * Plain mutable pair of id and score, stored as given; the class itself checks no range.
 */
package facesdk.face.types;

/**
 * Best match of a 1:N search: the face id given at insertFaceGroup and its similarity from 0 to 1.
 */
public class FaceCompareResult {
    public long idx;
    public float score;

    public FaceCompareResult(long idx, float score) {
        this.idx = idx;
        this.score = score;
    }
}
