/*
 * Stand-in for the native face SDK (libfacesdk), whose library and neural models can't be had.
 * It implements facesdk.face.FaceNative's native methods with plain image arithmetic on 8-bit luma
 * instead of the SDK's networks:
 * - init accepts any six non-empty models; release ends that, and detection needs it.
 * - a face is a run of adjacent image columns holding pixels brighter than 127; its box is those
 *   columns by the rows of its bright pixels, and its handle a malloc'd copy of the luma crop.
 * - blur falls with the luma change between neighbours, pose comes from the crop's luma balance
 *   (left/right, top/bottom, the two diagonals), age from its mean luma, gender from the box's
 *   shape, liveness from its luma spread.
 * - the feature is the crop resampled to 8x8 luma bytes; compare and identify score 1 minus the
 *   mean absolute difference scaled to 0..1.
 * - a face group is a growable list of (id, feature) in native memory.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FACE_LUMA 127
#define GRID 8
#define FEATURE_SIZE (GRID * GRID)

typedef struct {
    int width;
    int height;
    unsigned char luma[];
} crop_t;

typedef struct {
    jlong id;
    jsize length;
    jbyte *feature;
} entry_t;

typedef struct {
    int count;
    int capacity;
    entry_t *entries;
} group_t;

static int initialized = 0;

static const char *MODEL_FIELDS[] = {
    "detectModel", "poseModel", "blurModel", "featureModel", "livenessModel", "ageGenderModel"
};

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_init(JNIEnv *env, jclass cls, jobject models) {
    if (models == NULL) {
        return JNI_FALSE;
    }
    jclass modelsClass = (*env)->GetObjectClass(env, models);
    for (int i = 0; i < 6; i++) {
        jfieldID field = (*env)->GetFieldID(env, modelsClass, MODEL_FIELDS[i], "[B");
        if (field == NULL) {
            return JNI_FALSE;
        }
        jbyteArray model = (jbyteArray) (*env)->GetObjectField(env, models, field);
        if (model == NULL || (*env)->GetArrayLength(env, model) == 0) {
            return JNI_FALSE;
        }
    }
    initialized = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_release(JNIEnv *env, jclass cls) {
    initialized = 0;
    return JNI_TRUE;
}

/* Finds the faces in a luma image of width x height and returns them as Face[]. */
static jobjectArray detect(JNIEnv *env, const unsigned char *luma, int width, int height) {
    jclass faceClass = (*env)->FindClass(env, "facesdk/face/Face");
    jmethodID faceInit = (*env)->GetMethodID(env, faceClass, "<init>", "(JIIII)V");
    int *runStart = malloc(sizeof(int) * (width + 1));
    int *runEnd = malloc(sizeof(int) * (width + 1));
    int runs = 0;
    int inRun = 0;
    for (int x = 0; x < width; x++) {
        int bright = 0;
        for (int y = 0; y < height && !bright; y++) {
            bright = luma[y * width + x] > FACE_LUMA;
        }
        if (bright && !inRun) {
            runStart[runs] = x;
            inRun = 1;
        } else if (!bright && inRun) {
            runEnd[runs++] = x;
            inRun = 0;
        }
    }
    if (inRun) {
        runEnd[runs++] = width;
    }
    jobjectArray faces = (*env)->NewObjectArray(env, runs, faceClass, NULL);
    for (int r = 0; r < runs; r++) {
        int left = runStart[r], right = runEnd[r], top = height, bottom = 0;
        for (int y = 0; y < height; y++) {
            for (int x = left; x < right; x++) {
                if (luma[y * width + x] > FACE_LUMA) {
                    if (y < top) top = y;
                    bottom = y + 1;
                }
            }
        }
        int w = right - left, h = bottom - top;
        crop_t *crop = malloc(sizeof(crop_t) + (size_t) w * h);
        crop->width = w;
        crop->height = h;
        for (int y = 0; y < h; y++) {
            memcpy(crop->luma + y * w, luma + (top + y) * width + left, w);
        }
        jobject face = (*env)->NewObject(env, faceClass, faceInit, (jlong) (intptr_t) crop,
                                         left, top, right, bottom);
        (*env)->SetObjectArrayElement(env, faces, r, face);
        (*env)->DeleteLocalRef(env, face);
    }
    free(runStart);
    free(runEnd);
    return faces;
}

JNIEXPORT jobjectArray JNICALL Java_facesdk_face_FaceNative_detectFromNV21(
        JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height, jint cameraType) {
    if (!initialized || width <= 0 || height <= 0) {
        return NULL;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jobjectArray faces = detect(env, (const unsigned char *) bytes, width, height);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return faces;
}

JNIEXPORT jobjectArray JNICALL Java_facesdk_face_FaceNative_detectFromBitmap(
        JNIEnv *env, jclass cls, jobject bitmap, jint cameraType) {
    if (!initialized || bitmap == NULL) {
        return NULL;
    }
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    if (width <= 0 || height <= 0) {
        return NULL;
    }
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *luma = malloc((size_t) width * height);
    for (int i = 0; i < width * height; i++) {
        int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
        luma[i] = (unsigned char) ((299 * r + 587 * g + 114 * b) / 1000);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    jobjectArray faces = detect(env, luma, width, height);
    free(luma);
    return faces;
}

/* The long field `name` of a Java object, where it keeps its native pointer. */
static jfieldID handleField(JNIEnv *env, jobject object, const char *name) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "J");
}

/* The native pointer in the long field `name` of a Java object; NULL for a null object. */
static void *handleOf(JNIEnv *env, jobject object, const char *name) {
    if (object == NULL) {
        return NULL;
    }
    return (void *) (intptr_t) (*env)->GetLongField(env, object, handleField(env, object, name));
}

static crop_t *cropOf(JNIEnv *env, jobject face) {
    return handleOf(env, face, "faceHandle");
}

JNIEXPORT void JNICALL Java_facesdk_face_FaceNative_releaseFace(JNIEnv *env, jclass cls, jobject face) {
    crop_t *crop = cropOf(env, face);
    if (crop != NULL) {
        free(crop);
        (*env)->SetLongField(env, face, handleField(env, face, "faceHandle"), 0);
    }
}

static double meanLuma(const crop_t *c, int x0, int y0, int x1, int y1) {
    double sum = 0;
    int n = 0;
    for (int y = y0; y < y1; y++) {
        for (int x = x0; x < x1; x++) {
            sum += c->luma[y * c->width + x];
            n++;
        }
    }
    return n > 0 ? sum / n : 0;
}

JNIEXPORT jfloat JNICALL Java_facesdk_face_FaceNative_getBlurAttribute(JNIEnv *env, jclass cls, jobject face) {
    crop_t *c = cropOf(env, face);
    if (c == NULL) {
        return 1.0f;
    }
    double change = 0;
    long n = 0;
    for (int y = 0; y < c->height; y++) {
        for (int x = 0; x < c->width; x++) {
            int v = c->luma[y * c->width + x];
            if (x + 1 < c->width) { change += abs(v - c->luma[y * c->width + x + 1]); n++; }
            if (y + 1 < c->height) { change += abs(v - c->luma[(y + 1) * c->width + x]); n++; }
        }
    }
    double mean = n > 0 ? change / n : 0;
    return (jfloat) (1.0 / (1.0 + mean / 8.0));
}

JNIEXPORT jobject JNICALL Java_facesdk_face_FaceNative_getPoseAttribute(JNIEnv *env, jclass cls, jobject face) {
    crop_t *c = cropOf(env, face);
    if (c == NULL) {
        return NULL;
    }
    int w = c->width, h = c->height, mx = w / 2, my = h / 2;
    double yaw = (meanLuma(c, 0, 0, mx, h) - meanLuma(c, w - mx, 0, w, h)) / 255.0 * 90.0;
    double pitch = (meanLuma(c, 0, 0, w, my) - meanLuma(c, 0, h - my, w, h)) / 255.0 * 90.0;
    double roll = ((meanLuma(c, 0, 0, mx, my) + meanLuma(c, w - mx, h - my, w, h))
                   - (meanLuma(c, w - mx, 0, w, my) + meanLuma(c, 0, h - my, mx, h))) / 510.0 * 90.0;
    jclass poseClass = (*env)->FindClass(env, "facesdk/face/types/FacePose");
    jmethodID poseInit = (*env)->GetMethodID(env, poseClass, "<init>", "(FFF)V");
    return (*env)->NewObject(env, poseClass, poseInit, (jfloat) yaw, (jfloat) pitch, (jfloat) roll);
}

JNIEXPORT jobject JNICALL Java_facesdk_face_FaceNative_getAgeGenderAttribute(JNIEnv *env, jclass cls, jobject face) {
    crop_t *c = cropOf(env, face);
    if (c == NULL) {
        return NULL;
    }
    int age = (int) (meanLuma(c, 0, 0, c->width, c->height) * 100.0 / 255.0);
    int gender = c->height > c->width ? 1 : 0;
    jclass attrClass = (*env)->FindClass(env, "facesdk/face/types/FaceAgeGender");
    jmethodID attrInit = (*env)->GetMethodID(env, attrClass, "<init>", "(II)V");
    return (*env)->NewObject(env, attrClass, attrInit, age, gender);
}

JNIEXPORT jfloat JNICALL Java_facesdk_face_FaceNative_getLiveness(JNIEnv *env, jclass cls, jobject face) {
    crop_t *c = cropOf(env, face);
    if (c == NULL) {
        return 0;
    }
    double mean = meanLuma(c, 0, 0, c->width, c->height), sq = 0;
    int n = c->width * c->height;
    for (int i = 0; i < n; i++) {
        sq += (c->luma[i] - mean) * (c->luma[i] - mean);
    }
    double spread = n > 0 ? sqrt(sq / n) / 127.5 * 100.0 : 0;
    return (jfloat) (spread > 100.0 ? 100.0 : spread);
}

JNIEXPORT jbyteArray JNICALL Java_facesdk_face_FaceNative_extract(JNIEnv *env, jclass cls, jobject face) {
    crop_t *c = cropOf(env, face);
    if (c == NULL) {
        return NULL;
    }
    jbyte feature[FEATURE_SIZE];
    for (int gy = 0; gy < GRID; gy++) {
        for (int gx = 0; gx < GRID; gx++) {
            int x0 = gx * c->width / GRID, x1 = (gx + 1) * c->width / GRID;
            int y0 = gy * c->height / GRID, y1 = (gy + 1) * c->height / GRID;
            if (x1 == x0) x1 = x0 + 1 < c->width ? x0 + 1 : c->width;
            if (y1 == y0) y1 = y0 + 1 < c->height ? y0 + 1 : c->height;
            feature[gy * GRID + gx] = (jbyte) (unsigned char) meanLuma(c, x0, y0, x1, y1);
        }
    }
    jbyteArray result = (*env)->NewByteArray(env, FEATURE_SIZE);
    (*env)->SetByteArrayRegion(env, result, 0, FEATURE_SIZE, feature);
    return result;
}

static float similarity(const jbyte *a, jsize lengthA, const jbyte *b, jsize lengthB) {
    if (lengthA != lengthB || lengthA == 0) {
        return 0;
    }
    double diff = 0;
    for (jsize i = 0; i < lengthA; i++) {
        diff += abs((unsigned char) a[i] - (unsigned char) b[i]);
    }
    return (float) (1.0 - diff / lengthA / 255.0);
}

JNIEXPORT jfloat JNICALL Java_facesdk_face_FaceNative_compare(JNIEnv *env, jclass cls, jbyteArray f1, jbyteArray f2) {
    jsize n1 = (*env)->GetArrayLength(env, f1), n2 = (*env)->GetArrayLength(env, f2);
    jbyte *a = (*env)->GetByteArrayElements(env, f1, NULL);
    jbyte *b = (*env)->GetByteArrayElements(env, f2, NULL);
    float score = similarity(a, n1, b, n2);
    (*env)->ReleaseByteArrayElements(env, f1, a, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, f2, b, JNI_ABORT);
    return score;
}

static group_t *groupOf(JNIEnv *env, jobject faceGroup) {
    return handleOf(env, faceGroup, "faceGroupHandle");
}

JNIEXPORT jobject JNICALL Java_facesdk_face_FaceNative_createFaceGroup(JNIEnv *env, jclass cls) {
    group_t *group = calloc(1, sizeof(group_t));
    if (group == NULL) {
        return NULL;
    }
    jclass groupClass = (*env)->FindClass(env, "facesdk/face/FaceGroup");
    jmethodID groupInit = (*env)->GetMethodID(env, groupClass, "<init>", "(J)V");
    return (*env)->NewObject(env, groupClass, groupInit, (jlong) (intptr_t) group);
}

static int indexOf(const group_t *group, jlong id) {
    for (int i = 0; i < group->count; i++) {
        if (group->entries[i].id == id) {
            return i;
        }
    }
    return -1;
}

static int removeAt(group_t *group, int index) {
    if (index < 0) {
        return 0;
    }
    free(group->entries[index].feature);
    group->entries[index] = group->entries[--group->count];
    return 1;
}

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_insertFaceGroup(
        JNIEnv *env, jclass cls, jbyteArray feature, jlong faceId, jobject faceGroup) {
    group_t *group = groupOf(env, faceGroup);
    jsize length = (*env)->GetArrayLength(env, feature);
    if (group == NULL || length == 0) {
        return JNI_FALSE;
    }
    removeAt(group, indexOf(group, faceId));
    if (group->count == group->capacity) {
        int capacity = group->capacity > 0 ? group->capacity * 2 : 16;
        entry_t *entries = realloc(group->entries, sizeof(entry_t) * capacity);
        if (entries == NULL) {
            return JNI_FALSE;
        }
        group->entries = entries;
        group->capacity = capacity;
    }
    entry_t *entry = &group->entries[group->count++];
    entry->id = faceId;
    entry->length = length;
    entry->feature = malloc(length);
    (*env)->GetByteArrayRegion(env, feature, 0, length, entry->feature);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_removeFaceGroup(
        JNIEnv *env, jclass cls, jlong faceId, jobject faceGroup) {
    group_t *group = groupOf(env, faceGroup);
    return group != NULL && removeAt(group, indexOf(group, faceId)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_facesdk_face_FaceNative_getFaceGroupCount(JNIEnv *env, jclass cls, jobject faceGroup) {
    group_t *group = groupOf(env, faceGroup);
    return group != NULL ? group->count : 0;
}

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_resetFaceFaceGroup(JNIEnv *env, jclass cls, jobject faceGroup) {
    group_t *group = groupOf(env, faceGroup);
    if (group == NULL) {
        return JNI_FALSE;
    }
    while (group->count > 0) {
        removeAt(group, group->count - 1);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_facesdk_face_FaceNative_releaseFaceGroup(JNIEnv *env, jclass cls, jobject faceGroup) {
    group_t *group = groupOf(env, faceGroup);
    if (group == NULL) {
        return JNI_FALSE;
    }
    Java_facesdk_face_FaceNative_resetFaceFaceGroup(env, cls, faceGroup);
    free(group->entries);
    free(group);
    (*env)->SetLongField(env, faceGroup, handleField(env, faceGroup, "faceGroupHandle"), 0);
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL Java_facesdk_face_FaceNative_identifyFromFaceGroup(
        JNIEnv *env, jclass cls, jbyteArray target, jobject faceGroup) {
    group_t *group = groupOf(env, faceGroup);
    if (group == NULL || group->count == 0) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, target);
    jbyte *feature = (*env)->GetByteArrayElements(env, target, NULL);
    int best = 0;
    float bestScore = -1;
    for (int i = 0; i < group->count; i++) {
        float score = similarity(feature, length, group->entries[i].feature, group->entries[i].length);
        if (score > bestScore) {
            bestScore = score;
            best = i;
        }
    }
    (*env)->ReleaseByteArrayElements(env, target, feature, JNI_ABORT);
    jclass resultClass = (*env)->FindClass(env, "facesdk/face/types/FaceCompareResult");
    jmethodID resultInit = (*env)->GetMethodID(env, resultClass, "<init>", "(JF)V");
    return (*env)->NewObject(env, resultClass, resultInit, group->entries[best].id, bestScore);
}
