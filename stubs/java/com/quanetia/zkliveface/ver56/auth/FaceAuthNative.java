/*
 * Stand-in for the native licence library, which can't be had here. It never grants a licence:
 * init succeeds, the expiry time is 0, the chip is not authorised, and every licence is refused
 * with a non-zero code. The hardware id is a digest of this machine's network hardware addresses
 * (its host name when it has none), and the device fingerprint a digest of that id.
 */
package com.quanetia.zkliveface.ver56.auth;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

public final class FaceAuthNative {
    /** The code setLicense answers: no licence is accepted without the real library. */
    private static final int LICENSE_REFUSED = -5;

    private static int lastErrorCode = 0;
    private static String lastError = "";

    private FaceAuthNative() {
    }

    public static synchronized int init(boolean reserved) {
        return 0;
    }

    public static synchronized long getExpireTime() {
        return 0;
    }

    public static synchronized boolean getChipAuthStatus() {
        return false;
    }

    public static synchronized int setLicense(String license) {
        lastErrorCode = LICENSE_REFUSED;
        lastError = "licence refused for hardware id " + getHardwareID();
        return lastErrorCode;
    }

    public static synchronized int getLasterrorCode() {
        return lastErrorCode;
    }

    public static synchronized String getLasterror() {
        return lastError;
    }

    public static String getHardwareID() {
        StringBuilder addresses = new StringBuilder();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nif.getHardwareAddress();
                if (address != null && address.length > 0) {
                    addresses.append(nif.getName()).append('=').append(toHex(address)).append(';');
                }
            }
            if (addresses.length() == 0) {
                addresses.append(InetAddress.getLocalHost().getHostName());
            }
        } catch (Exception e) {
            addresses.append(System.getProperty("os.arch")).append(System.getProperty("user.name"));
        }
        return toHex(digest(addresses.toString())).substring(0, 32);
    }

    public static String getDeviceFingerprint() {
        return toHex(digest(getHardwareID()));
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
