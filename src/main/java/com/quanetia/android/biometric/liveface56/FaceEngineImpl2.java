/*
 * Wraps the facesdk SDK behind FaceEngine. Detected SDK Face objects are cached under generated
 * long handles, and every per-face query looks its face up by handle. Each detect call first drops
 * faces from the previous detection that were never fetched by index, and faces untouched for
 * EXPIRY_MILLIS. It then caches the new results and maps their indexes to handles, so callers
 * fetch handles between one detection and the next. Enrolment maps string names to numeric ids
 * inside one SDK FaceGroup. detectLock guards the face cache, groupLock guards the group and name
 * maps, and releaseAll takes both.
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

/**
 * The ArrayMaps and counters below are read and written only while the matching semaphore is held:
 * face-cache state under detectLock, group state under groupLock.
 */
@SuppressWarnings("unused") final class FaceEngineImpl2 implements FaceEngine{
    private static final boolean DEBUG_ENABLED = false;//NOSONAR

    /**
     * Marks index slots where the SDK returned a null Face. generateHandle only returns positive
     * values, so this never matches a real handle.
     */
    private static final long NO_FACE_HANDLE = -1L;

    /**
     * Created by initialize; released and set to null by releaseAll.
     */
    private FaceGroup faceGroup;
    /**
     * The engine owns each Face in this map and hands it to FaceSDKHandler.releaseFace when it
     * removes it, whether by eviction, expiry, releaseFace or releaseAll.
     */
    private ArrayMap<Long, Face> faceContexts = new ArrayMap<>();
    /**
     * Last access time in milliseconds per handle. A face from a detection survives the next
     * detect call only if it has an entry here.
     */
    private ArrayMap<Long,Long> faceAccessTimes = new ArrayMap<>();
    /**
     * Index-to-handle map for the most recent detection. releaseExpired empties it, and cacheFaces
     * rebuilds it for the next one.
     */
    private ArrayMap<Integer,Long> handlesByIndex = new ArrayMap<>();
    private AtomicLong nextHandle = new AtomicLong();

    /**
     * Together with idByName, forms a two-way map between enrolled names and SDK group ids. The
     * two maps are always changed together.
     */
    private ArrayMap<Long,String> nameById = new ArrayMap<>();
    private ArrayMap<String, Long> idByName = new ArrayMap<>();
    /**
     * Starts at 0 and uses incrementAndGet, so the first id after initialize or a reset is 1.
     */
    private AtomicLong nextGroupId = new AtomicLong();

    /**
     * Locks serializing detection/face-context operations
     * and face group operations respectively.
     */
    private Semaphore detectLock = new Semaphore(1);//NOSONAR
    private Semaphore groupLock = new Semaphore(1);//NOSONAR

    public FaceEngineImpl2(){
        // Seeding from the clock starts handles at a large positive value rather than at 0.
        nextHandle.set(System.currentTimeMillis());
    }

    /**
     * When incrementing passes Long.MAX_VALUE and wraps to a negative value, the counter is
     * reseeded from the clock, so the result stays positive.
     */
    private long generateHandle(){
        if(nextHandle.incrementAndGet()<=0){
            nextHandle.set(System.currentTimeMillis());
        }
        return nextHandle.get();
    }

    /**
     * Must be called with detectLock held. Slot i of the SDK array always gets a handleByIndex
     * entry, so indexes stay aligned even when some Faces are null.
     */
    private void cacheFaces(Face[] faces){
        handlesByIndex.clear();
        for(int i=0;i<faces.length;i++){
            Face face = faces[i];
            if(face == null){
                handlesByIndex.put(i, NO_FACE_HANDLE);
            }else{
                long id = generateHandle();
                faceContexts.put(id,face);
                handlesByIndex.put(i, id);
            }
        }
        // The oldest faces, those with the lowest handles, are released until the cache is back
        // within MAX_CACHED_FACES. Their access times are dropped with them so both maps stay in
        // step.
        while(faceContexts.size()>FaceEngine.MAX_CACHED_FACES){
            // Handles only grow between reseeds, so the smallest key is the earliest cached face.
            // Each eviction scans all keys.
            long handle = Collections.min(faceContexts.keySet());

            faceAccessTimes.remove(handle);
            Face face = faceContexts.remove(handle);
            if(face != null){
                try {
                    FaceSDKHandler.releaseFace(face);
                } catch (FaceException e) {//NOSONAR
                }
            }
        }
    }

    /**
     * Runs under detectLock at the start of each detection, before the index map is rebuilt.
     */
    private void releaseExpired(){
        {
            // Release faces from the last detection that were never accessed
            int size = handlesByIndex.size();
            if(size>0){
                for(int i=0;i<size;i++){
                    long id = handlesByIndex.valueAt(i);
                    // A face is kept only if something stamped its access time. For example, if a
                    // detection found 3 faces and the caller fetched only index 0, then faces 1
                    // and 2 are released here. NO_FACE_HANDLE slots remove nothing.
                    boolean found = faceAccessTimes.containsKey(id) && faceContexts.containsKey(id);
                    if(!found){
                        Face face = faceContexts.remove(id);
                        faceAccessTimes.remove(id);
                        if(face != null){
                            try {
                                FaceSDKHandler.releaseFace(face);
                            } catch (FaceException e) {//NOSONAR
                            }
                        }
                    }
                }
                // Once processed, the old indexes must not be visited again, because their handles
                // may already be released.
                handlesByIndex.clear();//NOSONAR
            }
        }
        if(!faceAccessTimes.isEmpty()){
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<Long, Long>> items = faceAccessTimes.entrySet().iterator();
            while (items.hasNext()) {
                Map.Entry<Long, Long> item = items.next();
                Long time = item.getValue();
                if(time == null){
                    continue;
                }
                // The absolute difference also treats a clock that moved backwards as elapsed
                // time. For example, a face stamped at 1000 ms with now at 7000 ms gives 6000,
                // which is over 5000, so it is released.
                long expired = Math.abs(time-now);
                if(expired > FaceEngine.EXPIRY_MILLIS){
                    long id = item.getKey();

                    // Removing through the iterator keeps the loop valid while the map shrinks.
                    items.remove();
                    Face face = faceContexts.remove(id);
                    try {
                        FaceSDKHandler.releaseFace(face);
                    } catch (FaceException e) {//NOSONAR
                    }
                }
            }
        }
    }

    /**
     * Throws for an unknown or already released handle. Each successful lookup restarts that
     * face's EXPIRY_MILLIS window.
     */
    private Face getFace(long handle){
        Face face = faceContexts.get(handle);
        if(face == null){
            throw new IllegalArgumentException("Invalid face context");
        }
        faceAccessTimes.put(handle,System.currentTimeMillis());
        return face;
    }

    private boolean initFaceGroup(){
        try {
            faceGroup = FaceSDKHandler.createFaceGroup();
        } catch (FaceException e) {
            return false;
        }
        return true;
    }

    /**
     * Copies the six model resources into app storage and reads them. If any model is missing, it
     * returns -1 before the SDK is touched. Then it initialises the SDK and creates the face
     * group, returning -1 if either step fails.
     */
    @Override
    public int initialize(Context context) {
        String detectModelFile = FaceUtils.copyAssetToFile(context,LiveFaceConstants.DETECT_MODEL_FILE);
        byte[] detectModel = FaceUtils.readFileBytes(detectModelFile);

        String poseModelFile = FaceUtils.copyAssetToFile(context,LiveFaceConstants.POSE_MODEL_FILE);
        byte[] poseModel = FaceUtils.readFileBytes(poseModelFile);

        String blurModelFile = FaceUtils.copyAssetToFile(context,LiveFaceConstants.BLUR_MODEL_FILE);
        byte[] blurModel = FaceUtils.readFileBytes(blurModelFile);

        String featureModelFile = FaceUtils.copyAssetToFile(context,LiveFaceConstants.FEATURE_MODEL_FILE);
        byte[] featureModel = FaceUtils.readFileBytes(featureModelFile);

        String livenessModelFile = FaceUtils.copyAssetToFile(context,LiveFaceConstants.LIVENESS_MODEL_FILE);
        byte[] livenessModel = FaceUtils.readFileBytes(livenessModelFile);

        String ageGenderModelFile = FaceUtils.copyAssetToFile(context,LiveFaceConstants.AGE_GENDER_MODEL_FILE);
        byte[] ageGenderModel = FaceUtils.readFileBytes(ageGenderModelFile);

        if(
            detectModel == null ||
            poseModel == null ||
            blurModel == null ||
            featureModel == null ||
            livenessModel == null ||
            ageGenderModel == null
        ){
            return -1;
        }
        FaceModels faceModels = new FaceModels(
            detectModel,
            poseModel,
            blurModel,
            featureModel,
            livenessModel,
            ageGenderModel
        );
        if (!FaceSDKHandler.init(faceModels)){
            return -1;
        }
        if(!initFaceGroup()){
            return -1;
        }
        // Name maps are not touched here. Only the id counter restarts, together with the new
        // group.
        nextGroupId.set(0L);
        return 0;
    }

    /**
     * Does nothing; the level is not passed on.
     */
    @Override
    public void setLogLevel(int level) {
    }

    /**
     * Does nothing; the item and value are ignored.
     */
    @Override
    public void configure(int key, int value) {
    }

    @Override
    public int detectFromEncoded(byte[] data, int width, int height, int orientation) {
        int count = 0;
        Bitmap image = BitmapFactory.decodeByteArray(data,0,data.length);
        if(image == null){
            return count;
        }
        try {
            count = detectFromBitmap(image,orientation);
        } finally {
            // The decoded bitmap belongs to this call only, so it is recycled even if detection
            // throws.
            image.recycle();
        }
        return count;
    }

    @Override
    public int detectFromNv21(byte[] data, int width, int height, int orientation) {
        int count = 0;

        try {
            detectLock.acquire();
        } catch (InterruptedException e) {//NOSONAR
            e.printStackTrace();//NOSONAR
            return count;
        }
        try {

            releaseExpired();
            Face[] result = null;
            try {
                result = FaceSDKHandler.detectFromNV21(data, width, height, orientation);
            } catch (FaceException e) {
                return count;
            }
            if(result == null || result.length<=0){
                return count;
            }
            cacheFaces(result);
            count = result.length;
        } finally {
            detectLock.release();
        }
        return count;
    }

    @Override
    public int detectFromBitmap(Bitmap bitmap, int orientation) {
        int count = 0;
        try {
            detectLock.acquire();
        }catch(InterruptedException e){//NOSONAR
            e.printStackTrace();//NOSONAR
            return count;
        }
        try {
            releaseExpired();
            Face[] result = null;
            try {
                result = FaceSDKHandler.detectFromBitmap(bitmap, orientation);
            } catch (FaceException e) {
                return count;
            }
            if(result == null || result.length<=0){
                return count;
            }
            cacheFaces(result);
            count = result.length;
        }finally {
            detectLock.release();
        }
        return count;
    }

    @Override
    public long getFaceHandle(int index) {
        try{
            detectLock.acquire();
        }catch(InterruptedException e){//NOSONAR
            e.printStackTrace();//NOSONAR
            throw  new IllegalArgumentException("Invalid face index");
        }
        try{
            if(index >= handlesByIndex.size())
            {
                throw  new IllegalArgumentException("Invalid face index");
            }

            Long id = handlesByIndex.get(index);
            if(id == NO_FACE_HANDLE){
                throw  new IllegalArgumentException("The face is null");
            }
            faceAccessTimes.put(id,System.currentTimeMillis());
            return id;
        }finally {
            detectLock.release();
        }
    }

    @Override
    public Rect getFaceRect(long handle) {
        Rect rect = null;
        try{
            detectLock.acquire();
        }catch(InterruptedException e){//NOSONAR
            e.printStackTrace();//NOSONAR
            return rect;
        }
        try{
            Face face = getFace(handle);
            rect = new Rect(face.left, face.top, face.right, face.bottom);
        }finally {
            detectLock.release();
        }
        return rect;
    }

    @Override
    public int getLiveness(long handle) {
        int liveness = 0;
        try {
            detectLock.acquire();
        } catch (InterruptedException e) {//NOSONAR
            e.printStackTrace();//NOSONAR
            return liveness;
        }
        try {
            Face face = getFace(handle);
            try {
                liveness = (int)FaceSDKHandler.getLiveness(face);
            } catch (FaceException e) {
                return 0;
            }
        } finally {
            detectLock.release();
        }
        return liveness;
    }

    @Override
    public float[] getPose(long handle) {
        float[] pose = null;
        try {
            detectLock.acquire();
        } catch (InterruptedException e) {//NOSONAR
            e.printStackTrace();//NOSONAR
            return pose;
        }
        try {
            Face face = getFace(handle);
            FacePose attr = null;
            try {
                attr = FaceSDKHandler.getPoseAttribute(face);
                if(attr == null){
                    return null;
                }
                pose = new float[]{
                    attr.yaw,
                    attr.pitch,
                    attr.roll
                };
            } catch (FaceException e) {
                return null;
            }
        } finally {
            detectLock.release();
        }
        return pose;
    }

    @Override
    public int getAttribute(long handle, int attribute) {
        int value = 0;
        try {
            detectLock.acquire();
        } catch (InterruptedException e) {//NOSONAR
            e.printStackTrace();//NOSONAR
            return value;
        }
        try {
            Face face = getFace(handle);
            switch(attribute) {
            default:
                break;
                case 0: // age
                    try {
                        value = FaceSDKHandler.getAgeGenderAttribute(face).age;
                    }catch (Exception e) {
                        return 0;
                    }
                    break;
                case 1: // gender
                    try{
                        value = FaceSDKHandler.getAgeGenderAttribute(face).gender;
                    } catch (Exception e) {
                        return 0;
                    }
                    break;
                case 2: // image quality
                    try {
                        // The blur value is inverted into a 0..100 quality score and truncated.
                        // For example, a blur of 0.25 gives 100 - 25 = 75.
                        value = (int)(100 - FaceSDKHandler.getBlurAttribute(face) * 100);
                    } catch (FaceException e) {
                        return 0;
                    }
                    break;
            }
        } finally {
            detectLock.release();
        }
        return value;
    }

    @Override
    public byte[] getTemplate(long handle) {
        return null;
    }

    @Override
    public byte[] extractFeature(long handle) {
        byte[] feature = null;
        try {
            detectLock.acquire();
        } catch (InterruptedException e) {//NOSONAR
            e.printStackTrace();//NOSONAR
            return feature;
        }
        try {
            Face face = getFace(handle);
            try {
                feature = FaceSDKHandler.extract(face);
            }catch (FaceException e) {
                return null;
            }
        } finally {
            detectLock.release();
        }
        return feature;
    }

    @Override
    public void releaseFace(long handle) {
        try {
            detectLock.acquire();
        } catch (InterruptedException e) {//NOSONAR
            e.printStackTrace();//NOSONAR
            return;
        }
        try {
            faceAccessTimes.remove(handle);
            Face face = faceContexts.remove(handle);
            if(face == null){
                throw new IllegalArgumentException("Invalid face context");
            }
            try {
                FaceSDKHandler.releaseFace(face);
            } catch (FaceException e) {//NOSONAR
                e.printStackTrace();//NOSONAR
            }
        } finally {
            detectLock.release();
        }
    }

    @Override
    public int compareFeatures(byte[] template1, byte[] template2) {
        int value = 0;
        // Null or empty input scores 0 without calling the SDK. The SDK's 0..1 similarity is
        // scaled by 100 and truncated, as in identify.
        if(template1 == null || template2 == null || template1.length == 0 || template2.length == 0){
            return value;
        }
        try {
            // For example, a similarity of 0.873 becomes 87.
            value = (int)(FaceSDKHandler.compare(template1, template2) * 100);
        } catch (FaceException e) {//NOSONAR
            return 0;
        }
        return value;
    }

    @Override
    public void releaseAll() {
        // Both locks are held, so no detection, query or group call runs on what is released here.
        detectLock.acquireUninterruptibly();
        // Locks are taken detectLock first, then groupLock, and released in reverse order.
        groupLock.acquireUninterruptibly();
        try {
            int size = faceContexts.size();
            for(int i=0;i<size;i++){
                Face face = faceContexts.valueAt(i);
                try {
                    FaceSDKHandler.releaseFace(face);
                } catch (FaceException e) {//NOSONAR
                }
            }
            faceContexts.clear();
            faceAccessTimes.clear();//NOSONAR
            handlesByIndex.clear();//NOSONAR

            idByName.clear();
            nameById.clear();
            nextGroupId.set(0);
            if(faceGroup != null){
                try {
                    FaceSDKHandler.releaseFaceGroup(faceGroup);
                } catch (FaceException e) {//NOSONAR
                }
                faceGroup = null;
            }
            // The SDK is released last, after every Face and the group that belong to it.
            FaceSDKHandler.release();
        } finally {
            groupLock.release();
            detectLock.release();
        }
    }

    @Override
    public MatchResult[] identify(byte[] target, int threshold, int count) {
        MatchResult[] result = null;
        try {
            groupLock.acquire();
        } catch (InterruptedException e) {//NOSONAR
            e.printStackTrace();//NOSONAR
            return result;
        }
        try {
            FaceCompareResult compareResult = null;
            try {
                compareResult = FaceSDKHandler.identifyFromFaceGroup(target, faceGroup);
                if(compareResult == null){
                    return null;
                }
                // Scaled like compareFeatures. For example, 0.92 gives 92, which passes a
                // threshold of 90.
                int score = (int)(compareResult.score * 100);
                if(score < threshold){
                    return null;
                }    
                // idx is the group id given at insert, which nameById maps back to the enrolled
                // name.
                String name = nameById.get(compareResult.idx);
                if(TextUtils.isEmpty(name)){
                    return null;
                }
                MatchResult item = new MatchResult();
                item.setName(name);
                item.setScore(score);
                result = new MatchResult[]{item};
            } catch (FaceException e) {
                result = null;
            }
        } finally {
            groupLock.release();
        }
        return result;
    }

    @Override
    public boolean registerFace(String name, byte[] template) {
        boolean result = false;
        try{
            groupLock.acquire();
        }catch(InterruptedException e){//NOSONAR
            e.printStackTrace();//NOSONAR
            return result;
        }
        try{
            Long groupId = idByName.get(name);

            if(groupId == null){
                groupId = nextGroupId.incrementAndGet();
            }else{
                try {
                    FaceSDKHandler.removeFaceGroup(groupId,faceGroup);
                } catch (FaceException e) {//NOSONAR
                }
            }

            try {
                result = FaceSDKHandler.insertFaceGroup(template,groupId,faceGroup);
                if(result){
                    idByName.put(name,groupId);
                    nameById.put(groupId,name);
                }
            } catch (FaceException e) {
                result = false;
            }
        }finally {
            groupLock.release();
        }
        return result;
    }

    @Override
    public boolean removeFace(String name) {
        boolean result = false;
        try{
            groupLock.acquire();
        }catch(InterruptedException e){//NOSONAR
            e.printStackTrace();//NOSONAR
            return result;
        }
        try{
            Long groupId = idByName.get(name);
            if(groupId == null){
                return false;
            }
            try {
                result = FaceSDKHandler.removeFaceGroup(groupId,faceGroup);
                if(result){
                    idByName.remove(name);
                    nameById.remove(groupId);
                }
            } catch (FaceException e) {//NOSONAR
                result = false;
            }

        }finally {
            groupLock.release();
        }
        return result;
    }

    @Override
    public boolean clearFaceGroup() {
        try{
            groupLock.acquire();
        }catch(InterruptedException e){//NOSONAR
            e.printStackTrace();//NOSONAR
            // An interrupt reports whether a group object exists.
            return faceGroup != null;
        }
        try{
            if (!FaceSDKHandler.resetFaceGroup(faceGroup)) {
                return false;
            }
            // Name maps and the id counter are reset only with the SDK group, so new ids never
            // meet templates that are still enrolled.
            idByName.clear();
            nameById.clear();
            nextGroupId.set(0);
            return true;
        } catch (FaceException e) {//NOSONAR
            return false;
        }finally {
            groupLock.release();
        }
    }

    @Override
    public int getFaceGroupCount() {
        int count = 0;
        try{
            groupLock.acquire();
        }catch(InterruptedException e){//NOSONAR
            e.printStackTrace();//NOSONAR
            return count;
        }
        try{
            try {
                count = FaceSDKHandler.getFaceGroupCount(faceGroup);
            } catch (FaceException e) {//NOSONAR
                count = 0;
            }
        }finally {
            groupLock.release();
        }
        return count;
    }
}
