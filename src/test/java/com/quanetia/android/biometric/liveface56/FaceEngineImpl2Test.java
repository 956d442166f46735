/*
 * Robolectric tests of FaceEngineImpl2 through the FaceEngine interface, using the two-face Frames
 * image whose face boxes are known. Every test gets a fresh, initialized engine and releases it
 * afterwards, so the face group always starts empty. After each detection, handles are fetched by
 * index with getFaceHandle and then passed to the attribute, feature, group and release calls. The
 * tests pin down how a failed model copy, an interrupted lock, handle expiry and release behave.
 */
package com.quanetia.android.biometric.liveface56;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Rect;

import facesdk.face.Frames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

/**
 * The engine that ZKLiveFaceService hands out once the licence holds, started behind that gate.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineImpl2Test {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created in start and released in stop; no test shares state with another through it.
     */
    private FaceEngine engine;

    @Before
    public void start() {
        engine = new FaceEngineImpl2();
        // Initialization writes the model files into the app's files directory; the first test
        // relies on the blur model being there afterwards.
        assertEquals(0, engine.initialize(context));
    }

    @After
    public void stop() {
        // This also runs after releasesFacesAndAll has called releaseAll itself, so a second
        // releaseAll must not throw.
        engine.releaseAll();
    }

    /** Detects the test frame and returns the handles of faces A and B. */
    private long[] detect() {
        // Frames holds exactly two faces: index 0 is A and index 1 is B, as the box checks
        // elsewhere show.
        assertEquals(2, engine.detectFromNv21(Frames.nv21(), Frames.WIDTH, Frames.HEIGHT, 0));
        return new long[]{engine.getFaceHandle(0), engine.getFaceHandle(1)};
    }

    @Test
    public void aModelThatCannotBeCopiedOrReadFailsTheStart() {
        // start's initialize left this file in place, so delete returns true, and the next
        // initialize has to copy the model again.
        File blur = context.getFileStreamPath(LiveFaceConstants.BLUR_MODEL_FILE);
        assertTrue(blur.delete());
        // Every output stream from this context writes one byte and then fails, imitating a disk
        // that fills during the copy.
        Context fullDisk = new ContextWrapper(context) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                return new FileOutputStream(getFileStreamPath(name)) {
                    @Override
                    public void write(byte[] data, int offset, int length) throws IOException {
                        // One byte reaches the file before the failure, so the exists check below
                        // proves the partial file is removed, not merely never created.
                        super.write(data, offset, 1);
                        throw new IOException("No space left on device");
                    }
                };
            }
        };
        assertEquals(-1, new FaceEngineImpl2().initialize(fullDisk));
        assertFalse(blur.exists());

        // With a directory in the model's place, the model can neither be written there nor read
        // as a file, so initialize must again return -1.
        assertTrue(blur.mkdir());
        assertEquals(-1, new FaceEngineImpl2().initialize(context));
    }

    @Test
    public void anInterruptedCallLeavesItsLockAsItWas() throws ReflectiveOperationException {
        // With the interrupt flag set, detection cannot take its lock and reports 0 faces instead
        // of 2.
        Thread.currentThread().interrupt();
        assertEquals(0, engine.detectFromNv21(Frames.nv21(), Frames.WIDTH, Frames.HEIGHT, 0));
        // The flag is set again so that registerFace meets it as well, whether or not the call
        // above cleared it.
        Thread.currentThread().interrupt();
        assertFalse(engine.registerFace("alice", new byte[]{1}));
        // The private semaphores are read by reflection. Each must still hold exactly one permit;
        // a release after a failed acquire would leave 2.
        for (String lock : new String[]{"detectLock", "groupLock"}) {
            Field field = FaceEngineImpl2.class.getDeclaredField(lock);
            field.setAccessible(true);
            assertEquals(lock, 1, ((Semaphore) field.get(engine)).availablePermits());
        }
    }

    @Test
    public void detectsFromEncodedNv21AndBitmap() {
        Bitmap bitmap = Frames.bitmap();
        // PNG is lossless, so detectFromEncoded decodes the same pixels the bitmap holds and must
        // find the same faces.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals(2, engine.detectFromEncoded(png.toByteArray(), Frames.WIDTH, Frames.HEIGHT, 0));
        // B covers columns 36 to 55 and rows 10 to 37. The Rect's right and bottom lie one past
        // the last face pixel, giving 56 and 38.
        assertEquals(new Rect(36, 10, 56, 38), engine.getFaceRect(engine.getFaceHandle(1)));
        assertEquals(2, engine.detectFromBitmap(bitmap, 0));
        assertEquals(new Rect(8, 8, 24, 24), engine.getFaceRect(engine.getFaceHandle(0)));
        // Only indices 0 and 1 exist after a two-face detection, so index 2 is rejected.
        assertThrows(IllegalArgumentException.class, () -> engine.getFaceHandle(2));
    }

    @Test
    public void releasesFacesNobodyFetchedAtTheNextDetectionAndIdleOnesLater() throws InterruptedException {
        assertEquals(2, engine.detectFromNv21(Frames.nv21(), Frames.WIDTH, Frames.HEIGHT, 0));
        long fetched = engine.getFaceHandle(0);
        // The test takes B's handle to be A's handle plus one; B's handle is never fetched.
        long unfetched = fetched + 1;
        // This detection drops every handle nobody fetched, but keeps A's handle, which was
        // fetched.
        engine.detectFromNv21(Frames.nv21(), Frames.WIDTH, Frames.HEIGHT, 0);
        assertEquals(new Rect(8, 8, 24, 24), engine.getFaceRect(fetched));
        assertThrows(IllegalArgumentException.class, () -> engine.getFaceRect(unfetched));

        // The engine reads the wall clock, which Robolectric leaves running.
        Thread.sleep(FaceEngine.EXPIRY_MILLIS + 100);
        // Once EXPIRY_MILLIS has passed without use, the next detection drops even a fetched
        // handle. The extra 100 ms keeps the test clear of the boundary.
        engine.detectFromNv21(Frames.nv21(), Frames.WIDTH, Frames.HEIGHT, 0);
        assertThrows(IllegalArgumentException.class, () -> engine.getFaceRect(fetched));
    }

    @Test
    public void readsAttributes() {
        long[] faces = detect();
        for (long face : faces) {
            int liveness = engine.getLiveness(face);
            // Liveness must lie in 1 to 100, each pose angle within plus or minus 90 degrees, and
            // attribute 0 in 1 to 100.
            assertTrue(liveness > 0 && liveness <= 100);
            for (float angle : engine.getPose(face)) {
                assertTrue(Math.abs(angle) <= 90);
            }
            int age = engine.getAttribute(face, 0);
            assertTrue(age > 0 && age <= 100);
            int quality = engine.getAttribute(face, 2);
            // Attribute 2 must lie strictly between 0 and 100 for both faces.
            assertTrue(quality > 0 && quality < 100);
        }
        // Attribute 1 tells the faces apart: 0 for the square face A and 1 for the tall face B,
        // the same values FaceSDKHandlerTest expects for gender.
        assertEquals(0, engine.getAttribute(faces[0], 1));
        assertEquals(1, engine.getAttribute(faces[1], 1));
        assertEquals(0, engine.getAttribute(faces[1], 3));
    }

    @Test
    public void comparesFeatures() {
        long[] first = detect();
        byte[] a = engine.extractFeature(first[0]);
        byte[] b = engine.extractFeature(first[1]);
        // The second detection gives new handles for the same pixels. A's feature must still score
        // 100 against the first one, so scores depend on features, not on handles.
        long[] second = detect();
        assertEquals(100, engine.compareFeatures(a, engine.extractFeature(second[0])));
        // FaceEngineImpl scores the same pair as 100 without being initialized, so features from
        // FaceEngineImpl2 must stay comparable with it.
        assertEquals(100, new FaceEngineImpl().compareFeatures(a, engine.extractFeature(second[0])));
        int other = engine.compareFeatures(a, b);
        assertTrue(other > 0 && other < 100);
        // A null or empty feature scores 0 here instead of throwing. FaceSDKHandler.compare, by
        // contrast, throws FaceException on null.
        assertEquals(0, engine.compareFeatures(a, null));
        assertEquals(0, engine.compareFeatures(new byte[0], b));
    }

    @Test
    public void enrolsReplacesRemovesAndIdentifies() {
        long[] faces = detect();
        byte[] a = engine.extractFeature(faces[0]);
        byte[] b = engine.extractFeature(faces[1]);
        assertTrue(engine.registerFace("alice", a));
        assertTrue(engine.registerFace("bob", b));
        // bob's own template scores 100, above the 90 passed in, so bob comes first.
        MatchResult[] match = engine.identify(b, 90, 1);
        assertEquals("bob", match[0].getName());
        assertEquals(100, match[0].getScore());

        // bob's template is replaced by a: no one is over the threshold for b any more.
        assertTrue(engine.registerFace("bob", a));
        // Registering an existing name replaces its template rather than adding a third entry.
        assertEquals(2, engine.getFaceGroupCount());
        assertNull(engine.identify(b, 90, 1));

        assertTrue(engine.removeFace("alice"));
        // Removing a name that is absent returns false, whether it was removed before or never
        // enrolled.
        assertTrue(!engine.removeFace("alice") && !engine.removeFace("carol"));
        assertEquals("bob", engine.identify(a, 90, 1)[0].getName());
        assertTrue(engine.clearFaceGroup());
        assertEquals(0, engine.getFaceGroupCount());
        // An empty group gives null even when 0 is passed instead of 90.
        assertNull(engine.identify(a, 0, 1));
    }

    @Test
    public void releasesFacesAndAll() {
        long[] faces = detect();
        engine.releaseFace(faces[0]);
        // A released handle can neither be released again nor read.
        assertThrows(IllegalArgumentException.class, () -> engine.releaseFace(faces[0]));
        assertThrows(IllegalArgumentException.class, () -> engine.getFaceRect(faces[0]));
        assertTrue(engine.registerFace("alice", engine.extractFeature(faces[1])));

        // releaseAll drops both the handles and the group, and afterwards detection answers 0
        // faces instead of throwing.
        engine.releaseAll();
        assertThrows(IllegalArgumentException.class, () -> engine.getFaceRect(faces[1]));
        assertEquals(0, engine.getFaceGroupCount());
        assertEquals(0, engine.detectFromNv21(Frames.nv21(), Frames.WIDTH, Frames.HEIGHT, 0));
    }
}
