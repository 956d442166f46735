/*
 * Wraps the native face SDK behind numeric face handles and a single named enrollment group. Each
 * detect call first releases stale faces, then stores the SDK's Face objects under fresh ids and
 * records which position in the result maps to which id. Callers turn a position into a handle
 * with getFaceHandle and pass that handle to the per-face queries, which refresh its last-access
 * time. Enrolled templates live in one SDK face group whose numeric ids are tied to names by two
 * mirrored maps. initialize must succeed before any other call, and the semaphore serializes the
 * group operations and releaseAll.
 */
package com.quanetia.android.biometric.liveface56;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.ArrayMap;

import facesdk.face.Face;
import facesdk.face.FaceException;
import facesdk.face.FaceGroup;
import facesdk.face.FaceModels;
import facesdk.face.FaceSDKHandler;
import facesdk.face.types.FaceCompareResult;
import facesdk.face.types.FacePose;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

final class FaceEngineImpl implements FaceEngine {

    /**
     * Recorded in faceIndexToId for positions where the SDK returned a null Face, so getFaceHandle
     * can reject them; nextId only hands out positive ids, so a real handle never equals it.
     */
    private static final long INVALID_ID = -1;
    private static final boolean DEBUG_MODE = false;

    /**
     * Every Face the engine still owns, keyed by handle; each path that removes an entry also
     * passes the Face to FaceSDKHandler.releaseFace.
     */
    private ArrayMap<Long, Face> faces = new ArrayMap<>();
    /**
     * Handle to the wall-clock time of its last getFaceHandle or getFace call; a handle with no
     * entry has never been requested and is dropped at the next detection.
     */
    private ArrayMap<Long, Long> lastAccessTimes = new ArrayMap<>();
    /**
     * Maps positions in the most recent detection result to handles; cacheFaces rebuilds it and
     * releaseExpired empties it, so a position is only valid until the next detect call.
     */
    private ArrayMap<Integer, Long> faceIndexToId = new ArrayMap<>();
    /**
     * Seeded with the current time and only incremented, so within one engine the smallest handle
     * always belongs to the oldest cached face.
     */
    private AtomicLong idGenerator = new AtomicLong();

    private FaceGroup faceGroup;
    /**
     * idToName and nameToId are kept as exact inverses, and every change to the group updates both
     * while holding the lock.
     */
    private ArrayMap<Long, String> idToName = new ArrayMap<>();
    private ArrayMap<String, Long> nameToId = new ArrayMap<>();
    /**
     * Last id handed to a newly registered name; reset to 0 whenever the group is created or
     * emptied, so the first name gets id 1.
     */
    private AtomicLong nextGroupId = new AtomicLong();
    /**
     * Binary semaphore guarding the face group, the name maps and releaseAll; the face cache and
     * detection paths do not take it.
     */
    private Semaphore lock = new Semaphore(1);

    public FaceEngineImpl() {
        idGenerator.set(System.currentTimeMillis());
    }

    /**
     * If the counter ever wraps to zero or below, it restarts from the current time so handles
     * stay positive.
     */
    private long nextId() {
        if (idGenerator.incrementAndGet() <= 0) {
            idGenerator.set(System.currentTimeMillis());
        }
        return idGenerator.get();
    }

    /**
     * Replaces the position map with the new frame's faces, giving each non-null Face a new
     * handle; null entries become INVALID_ID so positions still line up with the SDK array.
     */
    private void cacheFaces(Face[] newFaces) {
        faceIndexToId.clear();
        for (int i = 0; i < newFaces.length; i++) {
            Face face = newFaces[i];
            if (face == null) {
                faceIndexToId.put(i, INVALID_ID);
            } else {
                long id = nextId();
                faces.put(id, face);
                faceIndexToId.put(i, id);
            }
        }

        // Bounds the cache at MAX_CACHED_FACES by evicting the smallest handle, which is the
        // oldest; e.g. one face over the limit releases the face from the earliest detection still
        // cached.
        while (faces.size() > MAX_CACHED_FACES) {
            long id = Collections.min(faces.keySet());
            lastAccessTimes.remove(id);
            Face oldFace = faces.remove(id);
            if (oldFace != null) {
                try {
                    FaceSDKHandler.releaseFace(oldFace);
                } catch (FaceException e) {}
            }
        }
    }

    /**
     * Runs at the start of each detection: faces from the previous frame that were never requested
     * through getFaceHandle are released first, then any face idle longer than EXPIRY_MILLIS.
     */
    private void releaseExpired() {
        int faceIndexMapSize = faceIndexToId.size();
        if (faceIndexMapSize > 0) {
            for (int i = 0; i < faceIndexMapSize; i++) {
                long id = faceIndexToId.valueAt(i);
                // A face with no access time was detected but never requested, so no caller holds
                // its handle; INVALID_ID entries also land here and find nothing to remove.
                if (!lastAccessTimes.containsKey(id) || !faces.containsKey(id)) {
                    Face face = faces.remove(id);
                    lastAccessTimes.remove(id);
                    if (face != null) {
                        try {
                            FaceSDKHandler.releaseFace(face);
                        } catch (FaceException e) {}
                    }
                }
            }
            // After this, positions from the previous frame stop resolving even if the new
            // detection finds no faces.
            faceIndexToId.clear();
        }

        if (lastAccessTimes.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Long, Long>> iterator = lastAccessTimes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> entry = iterator.next();
            Long time = entry.getValue();
            // Math.abs treats a clock that moved backwards like one that moved forwards, so a
            // large jump either way expires the face.
            if (time == null || Math.abs(time - now) <= EXPIRY_MILLIS) {
                continue;
            }
            Long id = entry.getKey();
            // Removing through the iterator keeps iteration over the entry set valid while the map
            // shrinks.
            iterator.remove();
            Face face = faces.remove(id);
            try {
                FaceSDKHandler.releaseFace(face);
            } catch (FaceException e) {}
        }
    }

    /**
     * Resolves a handle for the per-face queries and refreshes its access time, which keeps faces
     * in active use from expiring; unknown or already released handles throw.
     */
    private Face getFace(long faceHandle) {
        Face face = faces.get(faceHandle);
        if (face == null) {
            throw new IllegalArgumentException("Invalid face context");
        }
        lastAccessTimes.put(faceHandle, System.currentTimeMillis());
        return face;
    }

    private boolean createFaceGroup() {
        try {
            faceGroup = FaceSDKHandler.createFaceGroup();
            return true;
        } catch (FaceException e) {
            return false;
        }
    }

    /**
     * Copies each model asset out to a file and reads its bytes; any unreadable model, SDK init
     * failure or group creation failure yields -1, and 0 means the engine is ready.
     */
    @Override
    public int initialize(Context context) {
        byte[] detectModelBytes = FaceUtils.readFileBytes(FaceUtils.copyAssetToFile(context, LiveFaceConstants.DETECT_MODEL_FILE));
        byte[] poseModelBytes = FaceUtils.readFileBytes(FaceUtils.copyAssetToFile(context, LiveFaceConstants.POSE_MODEL_FILE));
        byte[] blurModelBytes = FaceUtils.readFileBytes(FaceUtils.copyAssetToFile(context, LiveFaceConstants.BLUR_MODEL_FILE));
        byte[] featureModelBytes = FaceUtils.readFileBytes(FaceUtils.copyAssetToFile(context, LiveFaceConstants.FEATURE_MODEL_FILE));
        byte[] livenessModelBytes = FaceUtils.readFileBytes(FaceUtils.copyAssetToFile(context, LiveFaceConstants.LIVENESS_MODEL_FILE));
        byte[] attrModelBytes = FaceUtils.readFileBytes(FaceUtils.copyAssetToFile(context, LiveFaceConstants.AGE_GENDER_MODEL_FILE));
        if (detectModelBytes == null || poseModelBytes == null
                || blurModelBytes == null || featureModelBytes == null
                || livenessModelBytes == null || attrModelBytes == null) {
            return -1;
        }

        FaceModels models = new FaceModels(detectModelBytes, poseModelBytes, blurModelBytes,
                featureModelBytes, livenessModelBytes, attrModelBytes);
        if (!FaceSDKHandler.init(models)) {
            return -1;
        }
        if (!createFaceGroup()) {
            return -1;
        }
        nextGroupId.set(0);
        return 0;
    }

    @Override
    public void setLogLevel(int level) {

    }

    @Override
    public void configure(int item, int value) {

    }

    @Override
    public int detectFromEncoded(byte[] data, int width, int height, int angle) {
        // Dimensions come from the decoded bitmap, which is recycled after detection whether that
        // returns or throws; data that cannot be decoded counts as zero faces.
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp != null) {
            try {
                return detectFromBitmap(bmp, angle);
            } finally {
                bmp.recycle();
            }
        } else {
            return 0;
        }
    }

    @Override
    public int detectFromNv21(byte[] data, int width, int height, int angle) {
        try {
            // Releasing before detecting means the previous frame's unrequested faces are freed
            // even when this call finds none or fails.
            releaseExpired();
            Face[] newFaces = FaceSDKHandler.detectFromNV21(data, width, height, angle);
            if (newFaces == null || newFaces.length <= 0) {
                return 0;
            }
            cacheFaces(newFaces);
            // The count includes null slots, so getFaceHandle can still reject some positions
            // below it.
            return newFaces.length;
        } catch (FaceException e) {
            return 0;
        }
    }

    @Override
    public int detectFromBitmap(Bitmap frame, int angle) {
        try {
            releaseExpired();
            Face[] newFaces = FaceSDKHandler.detectFromBitmap(frame, angle);
            if (newFaces == null || newFaces.length <= 0) {
                return 0;
            }
            cacheFaces(newFaces);
            return newFaces.length;
        } catch (FaceException e) {
            return 0;
        }
    }

    @Override
    public long getFaceHandle(int faceIndex) {
        // Requesting a position stamps an access time, which spares that face from release at the
        // next detection.
        if (faceIndex >= faceIndexToId.size()) {
            throw new IllegalArgumentException("Invalid face index");
        }

        long id = faceIndexToId.get(faceIndex);
        if (id == INVALID_ID) {
            throw new IllegalArgumentException("The face is null");
        }

        lastAccessTimes.put(id, System.currentTimeMillis());
        return id;
    }

    @Override
    public Rect getFaceRect(long faceHandle) {
        Face face = getFace(faceHandle);
        return new Rect(face.left, face.top, face.right, face.bottom);
    }

    @Override
    public int getLiveness(long faceHandle) {
        Face face = getFace(faceHandle);
        try {
            return (int) FaceSDKHandler.getLiveness(face);
        } catch (FaceException e) {
            return 0;
        }
    }

    @Override
    public float[] getPose(long faceHandle) {
        Face face = getFace(faceHandle);
        try {
            FacePose faceInfo = FaceSDKHandler.getPoseAttribute(face);
            if (faceInfo == null) {
                return null;
            }
            // Angles come back in the order yaw, pitch, roll; null means the SDK gave no pose or
            // failed.
            float[] pose = new float[3];
            pose[0] = faceInfo.yaw ;
            pose[1] = faceInfo.pitch ;
            pose[2] = faceInfo.roll ;
            return pose ;
        } catch (FaceException e) {
            return null;
        }
    }

    @Override
    public int getAttribute(long faceHandle, int attr) {
        Face face = getFace(faceHandle);
        // Unknown attr codes return 0, the same value as a failed lookup, so callers cannot tell
        // the two apart.
        switch (attr) {
            case 0: // age
                try {
                    return FaceSDKHandler.getAgeGenderAttribute(face).age;
                } catch (Exception e) {
                    return 0;
                }
            case 1: // gender
                try {
                    return FaceSDKHandler.getAgeGenderAttribute(face).gender;
                } catch (Exception e) {
                    return 0;
                }
            case 2: // image quality, derived from the blur score
                try {
                    float blur = FaceSDKHandler.getBlurAttribute(face);
                    // Quality is the blur score inverted and scaled by 100; a blur of 0.25 gives
                    // 100 - 25 = 75.
                    return (int) (100 - (blur * 100));
                } catch (FaceException e) {
                    return 0;
                }
        }
        return 0;
    }

    @Override
    public byte[] getTemplate(long faceHandle) {
        return null;
    }

    @Override
    public byte[] extractFeature(long faceHandle) {
        Face face = getFace(faceHandle);
        try {
            return FaceSDKHandler.extract(face);
        } catch (FaceException e) {
            return null;
        }
    }

    @Override
    public void releaseFace(long faceHandle) {
        // Unlike the internal eviction paths, an unknown handle is an error here, so releasing the
        // same handle twice throws.
        lastAccessTimes.remove(faceHandle);
        Face face = faces.remove(faceHandle);
        if (face == null) {
            throw new IllegalArgumentException("Invalid face context");
        }
        try {
            FaceSDKHandler.releaseFace(face);
        } catch (FaceException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareFeatures(byte[] featureFrom, byte[] featureTo) {
        // Missing or empty features score 0 without calling the SDK; otherwise the similarity is
        // scaled by 100 and truncated, e.g. 0.876 becomes 87.
        if (featureFrom == null || featureTo == null
                || featureFrom.length == 0 || featureTo.length == 0) {
            return 0;
        }
        try {
            return (int) (FaceSDKHandler.compare(featureFrom, featureTo) * 100);
        } catch (FaceException e) {
            return 0;
        }
    }

    @Override
    public void releaseAll() {
        // Waits uninterruptibly so teardown always runs: all cached faces are released, then the
        // maps are cleared, then the group and finally the SDK itself are released, after which
        // initialize is needed again.
        lock.acquireUninterruptibly();
        try {
            int faceMapSize = faces.size();
            for (int i = 0; i < faceMapSize; i++) {
                Face tempFace = faces.valueAt(i);
                try {
                    FaceSDKHandler.releaseFace(tempFace);
                } catch (FaceException e) {}
            }
            faces.clear();

            lastAccessTimes.clear();
            faceIndexToId.clear();
            nameToId.clear();
            idToName.clear();
            nextGroupId.set(0);

            if (faceGroup != null) {
                try {
                    FaceSDKHandler.releaseFaceGroup(faceGroup);
                } catch (FaceException e) {}
                faceGroup = null;
            }
            FaceSDKHandler.release();
        } finally {
            lock.release();
        }
    }

    @Override
    public MatchResult[] identify(byte[] template, int threshold, int limitCount) {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }

        try {
            FaceCompareResult result = FaceSDKHandler.identifyFromFaceGroup(template, faceGroup);
            if (result == null) {
                return null;
            }

            int score = (int) (result.score * 100);
            if (score < threshold) {
                return null;
            }

            String name = idToName.get(result.idx);
            if (TextUtils.isEmpty(name)) {
                return null;
            } else {
                MatchResult matchResult = new MatchResult();
                matchResult.setName(name);
                matchResult.setScore(score);
                return new MatchResult[]{matchResult};
            }
        } catch (FaceException e) {
            return null;
        } finally {
            lock.release();
        }
    }

    @Override
    public boolean registerFace(String name, byte[] template) {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // Re-registering a name reuses its group id: the old template is removed first and the
            // new one inserted under the same id, so each name holds one template.
            Long id = nameToId.get(name);
            if (id == null) {
                // A new name uses up the next id even if the insert then fails, so ids can have
                // gaps.
                id = nextGroupId.incrementAndGet();
            } else {
                try {
                    FaceSDKHandler.removeFaceGroup(id, faceGroup);
                } catch (FaceException ignored) {}
            }
            boolean insertResult = FaceSDKHandler.insertFaceGroup(template, id, faceGroup);
            if (insertResult) {
                nameToId.put(name, id);
                idToName.put(id, name);
            }
            return insertResult;
        } catch (FaceException e) {
            return false;
        } finally {
            lock.release();
        }
    }

    @Override
    public boolean removeFace(String name) {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        try {
            Long id = nameToId.get(name);
            if (id == null) {
                return false;
            }
            // The maps change only after the SDK confirms removal, which keeps them in step with
            // the group.
            boolean removeResult = FaceSDKHandler.removeFaceGroup(id, faceGroup);
            if (removeResult) {
                nameToId.remove(name);
                idToName.remove(id);
            }
            return removeResult;
        } catch (FaceException e) {
            return false;
        } finally {
            lock.release();
        }
    }

    @Override
    public boolean clearFaceGroup() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return (faceGroup != null);
        }

        try {
            // The group is emptied in place and keeps its handle; names and numbering reset only
            // if the SDK reports success.
            if (!FaceSDKHandler.resetFaceGroup(faceGroup)) {
                return false;
            }
            nameToId.clear();
            idToName.clear();
            nextGroupId.set(0);
            return true;
        } catch (FaceException ignored) {
            return false;
        } finally {
            lock.release();
        }
    }

    @Override
    public int getFaceGroupCount() {
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 0;
        }

        try {
            // Asks the SDK directly rather than counting the name maps; failure and interruption
            // both read as 0.
            return FaceSDKHandler.getFaceGroupCount(faceGroup);
        } catch (FaceException e) {
            return 0;
        } finally {
            lock.release();
        }
    }
}
