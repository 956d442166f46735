package facesdk.face;

import android.graphics.Bitmap;
import android.util.Log;

import facesdk.face.types.FaceAgeGender;
import facesdk.face.types.FaceCompareResult;
import facesdk.face.types.FacePose;

/**
 * 人脸识别处理工具类
 *
 * 相关模型请用 facesdk.face.FaceModels 初始化
 * 可以使用 facesdk.face.FaceGroup 进行人脸组识别
 *
 * init 方法初始化整个识别 SDK
 * release 方法释放整个识别 SDK
 */
public class FaceSDKHandler {

    private static final String DEBUG_TAG = "FaceSDKHandler";

    /**
     * 初始化模型
     *
     * @param models 人脸相关模型，必须由 facesdk.face.FaceModels 构造
     * @return 初始化成功与否
     */
    public static boolean init(FaceModels models) {
        if (models == null) {
            Log.e(DEBUG_TAG, "models is null");
            return false;
        }

        // Only null is rejected here. Whether the model bytes actually load is reported solely by
        // the native return value.
        return FaceNative.init(models);
    }

    /**
     * 释放识别器
     *
     * @return 释放成功与否
     */
    public static boolean release() {
        // This releases the whole SDK. Faces and groups still have their own release calls.
        return FaceNative.release();
    }

    /**
     * 释放人脸资源句柄
     *
     * @param face 被释放的人脸
     */
    public static void releaseFace(Face face) throws FaceException {
        if (face == null) {
            throw new FaceException("face is null");
        }

        FaceNative.releaseFace(face);
    }

    /**
     * 释放多个人脸资源句柄
     *
     * @param faces 被释放的多个人脸
     */
    public static void releaseAllFace(Face[] faces) throws FaceException{
        // An empty array throws the same exception as null.
        if (faces == null || faces.length == 0) {
            throw new FaceException("faces is null");
        }

        for (Face face : faces) {
            FaceNative.releaseFace(face);
        }
    }

    /**
     * 使用位图进行人脸检测
     *
     * @param bitmap 待检测 bitmap
     * @param cameraType 摄像头类型
     *
     * @return Face 人脸句柄列表
     */
    public static Face[] detectFromBitmap(Bitmap bitmap, int cameraType) throws FaceException {
        if (bitmap == null) {
            throw new FaceException("bitmap is null");
        }

        // Each returned face holds a native handle. Free it with releaseFace, or free the whole
        // array with releaseAllFace.
        return FaceNative.detectFromBitmap(bitmap, cameraType);
    }

    /**
     * 从 NV21 图像进行人脸检测
     *
     * <li>NV21图像的宽度/高度 一定要都能整除 2
     * <li>缓存数组的长度必须等于：宽度 * 高度 / 2 * 3
     *
     * @param data Nv21图像缓存数组
     * @param width 图像宽度
     * @param height 图像高度
     * @param cameraType 摄像头类型
     *
     * @return Face 人脸句柄列表
     */
    public static Face[] detectFromNV21(byte[] data, int width, int height, int cameraType) throws FaceException {
        // NV21 is a full-size Y plane followed by an interleaved VU plane subsampled 2x2. Odd
        // sizes are rejected for that reason, and the length must equal width*height*3/2. For
        // example, 640x480 needs 307200 + 153600 = 460800 bytes.
        if (data == null || ((width & 1) != 0) || ((height & 1) != 0) || data.length != (width * height / 2 * 3)) {
            throw new FaceException("data invalid");
        }

        return FaceNative.detectFromNV21(data, width, height, cameraType);
    }

    /**
     * 获取人脸模糊度
     *
     * @param face 检测到的人脸句柄
     *
     * @return 模糊度
     */
    public static float getBlurAttribute(Face face) throws FaceException {
        if (face == null) {
            throw new FaceException("face is null");
        }

        return FaceNative.getBlurAttribute(face);
    }

    /**
     * 获取人脸姿态信息
     *
     * @param face 检测到的人脸句柄
     *
     * @return FacePose 人脸姿态信息
     */
    public static FacePose getPoseAttribute(Face face) throws FaceException {
        if (face == null) {
            throw new FaceException("face is null");
        }

        return FaceNative.getPoseAttribute(face);
    }

    /**
     * 获取性别 & 年龄识别信息
     *
     * @param face 检测到的人脸句柄
     *
     * @return FaceAgeGender 识别到的性别 & 年龄信息
     */
    public static FaceAgeGender getAgeGenderAttribute(Face face) throws FaceException {
        if (face == null) {
            throw new FaceException("face is null");
        }

        return FaceNative.getAgeGenderAttribute(face);
    }

    /**
     * 提取人脸特征向量
     *
     * @param face 检测到的人脸句柄
     *
     * @return byte[] 人脸特征向量
     */
    public static byte[] extract(Face face) throws FaceException {
        if (face == null) {
            throw new FaceException("face is null");
        }

        // The returned feature bytes are what compare, identifyFromFaceGroup and insertFaceGroup
        // expect as input.
        return FaceNative.extract(face);
    }

    /**
     * 获取活体检测分数
     *
     * @param face 检测到的人脸句柄
     *
     * @return float 活体分数
     */
    public static float getLiveness(Face face) throws FaceException {
        if (face == null) {
            throw new FaceException("face is null");
        }

        return FaceNative.getLiveness(face);
    }

    /**
     * 人脸 1:1 比较
     *
     * @param feature1 人脸特征向量1
     * @param feature2 人脸特征向量2
     *
     * @return float 比较结果
     */
    public static float compare(byte[] feature1, byte[] feature2) throws FaceException {
        if (feature1 == null || feature2 == null) {
            throw new FaceException("feature is null");
        }

        // Both features are needed. If either is null, the call throws before reaching native
        // code.
        return FaceNative.compare(feature1, feature2);
    }

    /**
     * 从人脸列表组中识别人脸
     *
     * @param targetFeature 需要识别的人脸特征向量
     * @param faceGroup 用于识别的人脸列表组
     *
     * @return FaceCompareResult 人脸识别结果
     */
    public static FaceCompareResult identifyFromFaceGroup(byte[] targetFeature, FaceGroup faceGroup) throws FaceException {
        // The group is checked before the feature, so when both are null the message names the
        // group.
        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        if (targetFeature == null) {
            throw new FaceException("target feature is null");
        }

        return FaceNative.identifyFromFaceGroup(targetFeature, faceGroup);
    }

    /**
     * 创建人脸组
     *
     * @return 人脸组句柄
     */
    public static FaceGroup createFaceGroup() throws FaceException {
        FaceGroup faceGroup = FaceNative.createFaceGroup();
        if (faceGroup == null) {
            throw new FaceException("create group failed");
        }
        return faceGroup;
    }

    /**
     * 人脸组中插入新的人脸特征
     *
     * @param feature 人脸特征向量
     * @param faceId 人脸唯一 id
     * @param faceGroup 人脸组
     *
     * @return 插入是否成功
     */
    public static boolean insertFaceGroup(byte[] feature, long faceId, FaceGroup faceGroup) throws FaceException {
        if (feature == null) {
            throw new FaceException("feature is null");
        }

        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        // faceId is the key that removeFaceGroup later uses to delete this entry.
        return FaceNative.insertFaceGroup(feature, faceId, faceGroup);
    }

    /**
     * 根据人脸 id 从人识别列表中删除该人脸特征信息
     *
     * @param faceId 人脸 id
     * @param faceGroup 人脸组
     *
     * @return 是否删除成功
     */
    public static boolean removeFaceGroup(long faceId, FaceGroup faceGroup) throws FaceException {
        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        return FaceNative.removeFaceGroup(faceId, faceGroup);
    }

    /**
     * 获取人脸分组内注册的人脸特征总数量
     *
     * @param faceGroup 人脸组
     *
     * @return 人脸特征总数量
     */
    public static int getFaceGroupCount(FaceGroup faceGroup) throws FaceException {
        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        return FaceNative.getFaceGroupCount(faceGroup);
    }

    /**
     * 重置人脸组里面内容，清空所有内容
     *
     * @param faceGroup 人脸组
     *
     * @return 是否成功
     */
    public static boolean resetFaceGroup(FaceGroup faceGroup) throws FaceException {
        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        // This delegates to the native method spelled resetFaceFaceGroup.
        return FaceNative.resetFaceFaceGroup(faceGroup);
    }

    /**
     * 释放人脸组
     *
     * @param faceGroup 人脸组
     *
     * @return 是否成功
     */
    public static boolean releaseFaceGroup(FaceGroup faceGroup) throws FaceException {
        if (faceGroup == null) {
            throw new FaceException("group is null");
        }

        return FaceNative.releaseFaceGroup(faceGroup);
    }

}
