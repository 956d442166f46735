/*
 * Plain mutable holder: the constructor stores age and gender as given, with no range check.
 */
package facesdk.face.types;

/**
 * Age and gender of a detected face, as getAgeGenderAttribute gives them.
 */
public class FaceAgeGender {
    public int age;
    public int gender;

    public FaceAgeGender(int age, int gender) {
        this.age = age;
        this.gender = gender;
    }
}
