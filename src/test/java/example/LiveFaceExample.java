/*
 * Runs the library end to end as an app would. It prints whether createFaceEngine gave an engine
 * but goes on either way, since the FaceSDKHandler path below does not use that engine. The
 * sequence is: load the six models, start the SDK, detect two faces in a synthetic NV21 frame,
 * compare them 1:1, identify one of them 1:N in a FaceGroup, then release the group, the faces and
 * the SDK in that order.
 */
package example;

import android.content.Context;

import com.quanetia.android.biometric.liveface56.FaceEngine;
import com.quanetia.android.biometric.liveface56.ZKLiveFaceService;

import facesdk.face.Face;
import facesdk.face.FaceGroup;
import facesdk.face.FaceModels;
import facesdk.face.FaceSDKHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, run under Robolectric: mvn -B test -Dtest=LiveFaceExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveFaceExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("Hardware id: " + ZKLiveFaceService.getHardwareId());
        FaceEngine engine = ZKLiveFaceService.createFaceEngine(context);
        System.out.println(engine == null ? "No valid licence: no face engine" : "Face engine ready");

        // The six asset names go in the order detect, pose, blur, feature, liveness, age_gender. A
        // single missing asset makes initModels return null, and init then returns false.
        FaceModels models = FaceModels.initModels(context, "zkliveface.detect.1.0.0.bin",
                "zkliveface.pose.1.0.0.bin", "zkliveface.blur.1.0.0.bin", "zkliveface.feature.1.0.0.bin",
                "zkliveface.liveness.1.0.0.bin", "zkliveface.age_gender.1.0.0.bin");
        System.out.println("SDK started: " + FaceSDKHandler.init(models));

        // A 320x240 NV21 frame: dark, with two bright faces.
        int width = 320, height = 240;
        // NV21 needs width*height luma bytes plus half as many interleaved VU bytes: 320*240*3/2 =
        // 115200. The VU half stays 0 here.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean first = x >= 40 && x < 120 && y >= 60 && y < 160;
                boolean second = x >= 200 && x < 280 && y >= 80 && y < 200;
                // The first face spans x 40 to 119 and y 60 to 159, with values 180 to 219 that
                // vary by column. The second spans x 200 to 279 and y 80 to 199, with 230 minus y
                // mod 30. Everything else is 20.
                frame[y * width + x] = (byte) (first ? 180 + x % 40 : second ? 230 - y % 30 : 20);
            }
        }
        Face[] faces = FaceSDKHandler.detectFromNV21(frame, width, height, 0);
        for (Face face : faces) {
            System.out.printf("Face at [%d,%d - %d,%d]%n", face.left, face.top, face.right, face.bottom);
        }
        // This assumes detection found at least two faces; with fewer, indexing throws.
        byte[] first = FaceSDKHandler.extract(faces[0]);
        byte[] second = FaceSDKHandler.extract(faces[1]);
        System.out.println("1:1 score of the two faces: " + FaceSDKHandler.compare(first, second));

        FaceGroup group = FaceSDKHandler.createFaceGroup();
        // Ids 1 and 2 are what identifyFromFaceGroup reports back as idx, so the second face
        // should come back as 2.
        FaceSDKHandler.insertFaceGroup(first, 1, group);
        FaceSDKHandler.insertFaceGroup(second, 2, group);
        System.out.println("1:N identifies the second face as id "
                + FaceSDKHandler.identifyFromFaceGroup(second, group).idx);

        // The group and the faces are released before the SDK itself.
        FaceSDKHandler.releaseFaceGroup(group);
        FaceSDKHandler.releaseAllFace(faces);
        FaceSDKHandler.release();
    }
}
