/*
 * Static helpers for the face module. They build random ids, format a network interface's hardware
 * address, check array lengths, and convert floats to and from bytes. They also read and write
 * whole files and copy bundled model resources into app storage for FaceEngineImpl2.initialize.
 * The license and authorization queries go through the native auth layer; each is serialised by
 * authLock and calls FaceAuthNative.init before querying.
 */
package com.quanetia.android.biometric.liveface56;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quanetia.zkliveface.ver56.auth.FaceAuthNative;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.Semaphore;

@SuppressWarnings("ALL")//NOSONAR
final class FaceUtils {

    /**
     * Holds static methods only, so no instances are created.
     */
    private FaceUtils(){
    }

    private static Random random = new Random();

    /**
     * Scales a uniform double from [0,1) across the range starting at 1. The fallback replaces a
     * zero result with System.nanoTime.
     */
    public static long nextRandomId(){
        long min = 1;
        long max = Long.MAX_VALUE;
        long id = min + (long)(random.nextDouble() * (max - min));
        if(id == 0){
            id = System.nanoTime();
        }
        return id;
    }

    /**
     * Bytes are written as upper-case hex pairs joined by colons; for example, {0x0A, 0x1B} gives
     * "0A:1B". Returns an empty string when the interface is missing, has no address or lookup
     * throws.
     */
    public static String getMacAddress(String sourceName) {
        String mac = "";
        try {
            NetworkInterface nif = NetworkInterface.getByName(sourceName);
            if (null != nif) {
                byte[] data = nif.getHardwareAddress();
                if (null != data && data.length > 0) {
                    StringBuffer sb = new StringBuffer();
                    for (byte item : data) {
                        sb.append(String.format("%02X:", item));
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    mac = sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac;
    }

    /**
     * Each overload returns false for null, and true when the array has at least requiredLength
     * elements.
     */
    public static boolean hasEnoughElements(float[] array, int requiredLength) {
        boolean res = false;
        if (array != null && array.length >= requiredLength) {
            res = true;
        }
        return res;
    }

    public static boolean hasEnoughElements(byte[] array, int requiredLength) {
        boolean res = false;
        if (array != null && array.length >= requiredLength) {
            res = true;
        }
        return res;
    }

    public static boolean hasEnoughElements(int[] array, int requiredLength) {
        boolean res = false;
        if (array != null && array.length >= requiredLength) {
            res = true;
        }
        return res;
    }

    public static boolean hasEnoughElements(long[] array, int requiredLength) {
        boolean res = false;
        if (array != null && array.length >= requiredLength) {
            res = true;
        }
        return res;
    }

    /**
     * Uses the platform default charset.
     */
    public static byte[] toBytes(String string) {
        if (string == null) {
            return null;
        }
        return string.getBytes();
    }

    /**
     * Each float takes Float.BYTES (4) bytes in ByteBuffer's default big-endian order. For
     * example, 2 floats give 8 bytes.
     */
    public static byte[] floatsToBytes(float[] floats) {
        if (floats == null) {
            return null;
        }
        byte[] bytes = new byte[floats.length * Float.BYTES];
        ByteBuffer
                .wrap(bytes)
                .asFloatBuffer()
                .put(floats);
        return bytes;
    }

    /**
     * Trailing bytes that do not fill a whole float are ignored. For example, 10 bytes give 2
     * floats, and the last 2 bytes are dropped.
     */
    public static float[] bytesToFloats(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        float[] floats = new float[bytes.length / Float.BYTES];
        ByteBuffer
                .wrap(bytes)
                .asFloatBuffer()
                .get(floats);
        return floats;
    }

    /**
     * Returns null for an empty path, an empty file or an IOException. Otherwise it returns the
     * whole file, read in 4096-byte chunks.
     */
    public static byte[] readFileBytes(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        DataInputStream fis = null;
        ByteArrayOutputStream baos = null;
        try {
            fis = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
            int cnt = 0;
            byte[] buffer = new byte[4096];
            baos = new ByteArrayOutputStream();
            while ((cnt = fis.read(buffer, 0, buffer.length)) > 0) {
                baos.write(buffer, 0, cnt);
            }
            if (baos.size() > 0) {
                return baos.toByteArray();
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Creates the file if needed, then overwrites any earlier contents. IO errors are printed, not
     * thrown.
     */
    public static void writeFileBytes(String filePath, byte[] bytes) {
        DataOutputStream dos = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)));
            dos.write(bytes, 0, bytes.length);
            dos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reaches the running Application through reflection on ActivityThread.currentApplication.
     * Returns null if no application exists yet or any reflective step fails.
     */
    public static Context getAppContext() {
        Context context = null;
        try {
            Class clazz = Class.forName("android.app.ActivityThread");
            Method m = clazz.getMethod("currentApplication");
            Application app = (Application) m.invoke(null, (Object[]) null);
            if (app == null) {
                return null;
            }
            context = app.getApplicationContext();
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return context;
    }

    /**
     * An existing non-empty copy is reused, so the resource is copied once per install. Otherwise
     * any zero-length leftover is deleted and the classpath resource of the same name is copied
     * into private app storage. Returns null on IO failure, which deletes the partial copy.
     */
    @SuppressWarnings("all")
    public static String copyAssetToFile(Context context,String assetFileName){
        File outputFile = context.getFileStreamPath(assetFileName);
        if(outputFile.exists() && outputFile.length()>0){
            return outputFile.getAbsolutePath();
        }
        InputStream is = null;
        OutputStream os = null;
        try{
            outputFile.delete();
            is = new DataInputStream(new BufferedInputStream(ZKLiveFaceService.class.getResourceAsStream("/"+assetFileName)));
            os = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(assetFileName, Context.MODE_PRIVATE)));
            byte data[] = new byte[4096];
            int count = is.read(data);
            while (count > 0) {
                os.write(data, 0, count);
                count = is.read(data);
            }
            os.flush();
            return outputFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy would be reused as a complete one by the next call.
            outputFile.delete();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * One permit, so only one native auth sequence runs at a time across all helpers below.
     */
    private static Semaphore authLock = new Semaphore(1);

    /**
     * Initialises the native auth layer, then reports whether it has a non-zero expiry time. An
     * init failure throws after the lock is released.
     */
    public static boolean isLicenseValid(){
        try {
            authLock.acquire();
            int ret = FaceAuthNative.init(true);
            if(ret != 0){
                throw new IllegalArgumentException("Initialize face auth failed");
            }
            long time = FaceAuthNative.getExpireTime();
            Log.i("FaceAuth","Exipred time:"+time);
            if(time !=0){
                return true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return true;
        }
        finally{
            authLock.release();
        }
        return false;
    }

    /**
     * Initialises the native auth layer, then returns its chip authorization status. An init
     * failure throws.
     */
    public static boolean isChipAuthorized(){
        try {
            authLock.acquire();
            int ret = FaceAuthNative.init(true);
            if(ret != 0){
                throw new IllegalArgumentException("Initialize face auth failed");
            }
            return FaceAuthNative.getChipAuthStatus();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        finally{
            authLock.release();
        }
    }

    /**
     * A non-null fileName replaces the license argument with that file's bytes. The bytes are
     * decoded as a string and passed to setLicense. Init or setLicense failure returns the native
     * error code; a missing or empty license returns -7.
     */
    public static int applyLicense(String fileName,byte[] license){
        try {
            authLock.acquire();
            int ret = FaceAuthNative.init(true);
            if(ret != 0){
                return FaceAuthNative.getLasterrorCode();
            }
            if(fileName!=null){
                license = readFileBytes(fileName);
            }
            if(license == null || license.length == 0){
                return -7;
            }
            String json = new String(license,0,license.length);
            ret = FaceAuthNative.setLicense(json);
            if(ret == 0){
                return 0;
            }else{
                Log.e("FaceAuth","setLicense ret="+ret+",error="+FaceAuthNative.getLasterror());
                return FaceAuthNative.getLasterrorCode();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 0;
        }
        finally{
            authLock.release();
        }
    }

    public static String getHardwareId(){
        return FaceAuthNative.getHardwareID();
    }

    /**
     * Returns null if native init fails or the wait for the lock is interrupted.
     */
    public static String getDeviceFingerprint(){
        try {
            authLock.acquire();
            int ret = FaceAuthNative.init(true);
            if(ret != 0){
                return null;
            }
            return FaceAuthNative.getDeviceFingerprint();
        } catch (InterruptedException e) {//NOSONAR
            e.printStackTrace();//NOSONAR
            return null;
        }
        finally{
            authLock.release();
        }
    }

}
