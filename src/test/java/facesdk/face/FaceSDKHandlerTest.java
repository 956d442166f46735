/*
 * Robolectric tests of the static FaceSDKHandler API on the Frames image. Before each test the SDK
 * is started with all six models and the NV21 frame is detected into faces; after each test those
 * faces are released. The SDK is shut down only by releasesFacesAndTheSdk, and the next start
 * initializes it again. Scores here are floats, with 1 for a perfect match, unlike FaceEngine's 0
 * to 100 integers.
 */
package facesdk.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import facesdk.face.types.FaceAgeGender;
import facesdk.face.types.FaceCompareResult;
import facesdk.face.types.FacePose;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceSDKHandlerTest {

    /**
     * Same order as initModels' parameters; loadModels swaps in only the detect model.
     */
    private static final String[] MODELS = {
            "zkliveface.detect.1.0.0.bin", "zkliveface.pose.1.0.0.bin", "zkliveface.blur.1.0.0.bin",
            "zkliveface.feature.1.0.0.bin", "zkliveface.liveness.1.0.0.bin", "zkliveface.age_gender.1.0.0.bin"
    };

    private Face[] faces;

    private static FaceModels loadModels(String detectPath) {
        Context context = RuntimeEnvironment.getApplication();
        return FaceModels.initModels(context, detectPath, MODELS[1], MODELS[2], MODELS[3], MODELS[4], MODELS[5]);
    }

    @Before
    public void start() throws FaceException {
        assertTrue(FaceSDKHandler.init(loadModels(MODELS[0])));
        faces = FaceSDKHandler.detectFromNV21(Frames.nv21(), Frames.WIDTH, Frames.HEIGHT, 0);
    }

    @After
    public void stop() throws FaceException {
        // This also runs after releasesFacesAndTheSdk, where faces[0] already has handle 0 and the
        // SDK is released.
        FaceSDKHandler.releaseAllFace(faces);
    }

    @Test
    public void modelsLoadFromAssetsAndAMissingOneGivesNull() {
        // One missing model gives null models, and init rejects null with false.
        assertNull(loadModels("missing.bin"));
        assertFalse(FaceSDKHandler.init(null));
    }

    @Test
    public void detectsTheFacesOfAnNv21FrameAndABitmap() throws FaceException {
        Face[] fromBitmap = FaceSDKHandler.detectFromBitmap(Frames.bitmap(), 0);
        for (Face[] found : new Face[][]{faces, fromBitmap}) {
            assertEquals(2, found.length);
            // NV21 and bitmap give the same boxes. Right and bottom lie one past the last pixel: A
            // spans 8 to 23, so it reads 8 and 24.
            assertArrayEquals(new int[]{8, 8, 24, 24}, box(found[0]));
            assertArrayEquals(new int[]{36, 10, 56, 38}, box(found[1]));
        }
        FaceSDKHandler.releaseAllFace(fromBitmap);
    }

    @Test
    public void rejectsInvalidFrames() {
        byte[] frame = Frames.nv21();
        // Both frames must be rejected with FaceException. 63*48*3/2 = 4536 and 64*46*3/2 = 4416
        // bytes both differ from the 4608 supplied, and 63 is also odd.
        assertThrows(FaceException.class, () -> FaceSDKHandler.detectFromNV21(frame, Frames.WIDTH - 1, Frames.HEIGHT, 0));
        assertThrows(FaceException.class, () -> FaceSDKHandler.detectFromNV21(frame, Frames.WIDTH, Frames.HEIGHT - 2, 0));
        assertThrows(FaceException.class, () -> FaceSDKHandler.detectFromBitmap(null, 0));
    }

    @Test
    public void attributesAreInRange() throws FaceException {
        for (Face face : faces) {
            float blur = FaceSDKHandler.getBlurAttribute(face);
            // Blur is a fraction strictly between 0 and 1. Liveness is a float in 1 to 100.
            assertTrue(blur > 0 && blur < 1);
            FacePose pose = FaceSDKHandler.getPoseAttribute(face);
            for (float angle : new float[]{pose.yaw, pose.pitch, pose.roll}) {
                assertTrue(Math.abs(angle) <= 90);
            }
            float liveness = FaceSDKHandler.getLiveness(face);
            assertTrue(liveness > 0 && liveness <= 100);
        }
        FaceAgeGender square = FaceSDKHandler.getAgeGenderAttribute(faces[0]);
        FaceAgeGender tall = FaceSDKHandler.getAgeGenderAttribute(faces[1]);
        assertTrue(square.age > 0 && square.age <= 100);
        // The square face A reads gender 0 and the tall face B reads 1.
        assertEquals(0, square.gender);
        assertEquals(1, tall.gender);
    }

    @Test
    public void theSameFaceComparesHigherThanAnother() throws FaceException {
        Face[] again = FaceSDKHandler.detectFromNV21(Frames.nv21(), Frames.WIDTH, Frames.HEIGHT, 0);
        byte[] first = FaceSDKHandler.extract(faces[0]);
        float same = FaceSDKHandler.compare(first, FaceSDKHandler.extract(again[0]));
        float other = FaceSDKHandler.compare(first, FaceSDKHandler.extract(faces[1]));
        // Only the ordering is checked, not a value: the same face detected again must score above
        // the other face.
        assertTrue(same > other);
        assertThrows(FaceException.class, () -> FaceSDKHandler.compare(first, null));
        FaceSDKHandler.releaseAllFace(again);
    }

    @Test
    public void faceGroupIdentifiesRemovesCountsAndResets() throws FaceException {
        FaceGroup group = FaceSDKHandler.createFaceGroup();
        byte[] second = FaceSDKHandler.extract(faces[1]);
        // Ids 7 and 9 are chosen by the caller and come back as idx.
        assertTrue(FaceSDKHandler.insertFaceGroup(FaceSDKHandler.extract(faces[0]), 7, group));
        assertTrue(FaceSDKHandler.insertFaceGroup(second, 9, group));

        FaceCompareResult result = FaceSDKHandler.identifyFromFaceGroup(second, group);
        assertEquals(9, result.idx);
        // An identical feature scores 1 within 0.001.
        assertEquals(1f, result.score, 0.001f);

        assertTrue(FaceSDKHandler.removeFaceGroup(9, group));
        // Removing an id that is already gone returns false.
        assertFalse(FaceSDKHandler.removeFaceGroup(9, group));
        assertEquals(1, FaceSDKHandler.getFaceGroupCount(group));
        // With 9 gone, 7 is returned although it belongs to another face: the best remaining entry
        // comes back with no threshold applied.
        assertEquals(7, FaceSDKHandler.identifyFromFaceGroup(second, group).idx);

        assertTrue(FaceSDKHandler.resetFaceGroup(group));
        assertEquals(0, FaceSDKHandler.getFaceGroupCount(group));
        // An empty group gives null rather than throwing.
        assertNull(FaceSDKHandler.identifyFromFaceGroup(second, group));
        assertTrue(FaceSDKHandler.releaseFaceGroup(group));
        // A null group throws FaceException.
        assertThrows(FaceException.class, () -> FaceSDKHandler.identifyFromFaceGroup(second, null));
    }

    @Test
    public void releasesFacesAndTheSdk() throws FaceException {
        FaceSDKHandler.releaseFace(faces[0]);
        // releaseFace zeroes faceHandle on the Face object itself.
        assertEquals(0, faces[0].faceHandle);
        // An empty array is rejected with FaceException rather than ignored.
        assertThrows(FaceException.class, () -> FaceSDKHandler.releaseAllFace(new Face[0]));

        assertTrue(FaceSDKHandler.release());
        // After release, detection returns null instead of throwing.
        assertNull(FaceSDKHandler.detectFromNV21(Frames.nv21(), Frames.WIDTH, Frames.HEIGHT, 0));
    }

    private static int[] box(Face face) {
        assertNotNull(face);
        return new int[]{face.left, face.top, face.right, face.bottom};
    }
}
