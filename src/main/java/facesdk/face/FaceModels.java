/*
 * Loads six face-related model files from the app's assets into byte arrays and bundles them for
 * FaceNative.init. initModels reads every path through readModel, which turns any I/O failure into
 * null, and returns null if even one model is missing. The fields are private and have no getters,
 * so the object is only useful when passed whole to the native side.
 */
package facesdk.face;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 人脸识别相关模型
 *
 * 所有模型必须放在 assets 目录下
 */
public class FaceModels {
    /**
     * Raw file bytes of each model, set once by the constructor and never changed afterwards.
     */
    private byte[] detectModel;
    private byte[] poseModel;
    private byte[] blurModel;
    private byte[] featureModel;
    private byte[] livenessModel;
    private byte[] ageGenderModel;

    private static final String DEBUG_TAG = "FaceModels";

    public FaceModels(byte[] detectModel, byte[] poseModel, byte[] blurModel,
                      byte[] featureModel, byte[] livenessModel, byte[] ageGenderModel) {
        this.detectModel = detectModel;
        this.poseModel = poseModel;
        this.blurModel = blurModel;
        this.featureModel = featureModel;
        this.livenessModel = livenessModel;
        this.ageGenderModel = ageGenderModel;
    }

    /**
     * 初始化各个模型
     *
     * @param context 安卓 Context
     * @param detectPath 人脸检测模型路径
     * @param posePath 人脸姿态信息模型路径
     * @param blurPath 人脸模糊度模型路径
     * @param featurePath 人脸特征向量模型路径
     * @param livenessPath 活体检测路径
     * @param ageGenderPath 性别&年龄模型路径
     *
     * @return FaceModels 有一个初始化失败返回null
     */
    public static FaceModels initModels(Context context,
                                        String detectPath,
                                        String posePath,
                                        String blurPath,
                                        String featurePath,
                                        String livenessPath,
                                        String ageGenderPath) {
        // AssetManager.open resolves each path relative to the assets root, so paths are given
        // without an "assets/" prefix.
        AssetManager assetManager = context.getAssets();

        // All six reads run before any check, so every file is opened even if an earlier one has
        // already failed.
        byte[] detectModel = readModel(assetManager, detectPath);
        byte[] poseModel = readModel(assetManager, posePath);
        byte[] blurModel = readModel(assetManager, blurPath);
        byte[] featureModel = readModel(assetManager, featurePath);
        byte[] livenessModel = readModel(assetManager, livenessPath);
        byte[] ageGenderModel = readModel(assetManager, ageGenderPath);

        // One null is enough to reject the whole set; FaceSDKHandler.init then logs "models is
        // null" and returns false.
        if (detectModel == null ||
                poseModel == null ||
                blurModel == null ||
                featureModel == null ||
                livenessModel == null ||
                ageGenderModel == null) {
            return null;
        }

        return new FaceModels(
                detectModel,
                poseModel,
                blurModel,
                featureModel,
                livenessModel,
                ageGenderModel
        );
    }

    /**
     * 读取模型内容返回字节数组
     *
     * @param assetManager 安卓 AssetManager
     * @param path 模型路径
     *
     * @return byte[] 读取错误返回 null
     */
    private static byte[] readModel(AssetManager assetManager, String path) {
        InputStream inputStream = null;

        try {
            inputStream = assetManager.open(path);
            // The buffer is sized from available(), and readFully then fills it exactly, throwing
            // EOFException, an IOException, if the stream ends early.
            byte[] model = new byte[inputStream.available()];
            // A single read may return fewer bytes than asked for, so the whole model is read.
            new DataInputStream(inputStream).readFully(model);
            return model;
        } catch (IOException e) {
            // A failed open or a short read both end up here, and the caller sees null rather than
            // an exception.
            return null;
        } finally {
            // Runs on both the success and the failure path; the array or null chosen earlier is
            // still returned, and a close error is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(DEBUG_TAG, "readModels error");
                }
            }
        }
    }
}
