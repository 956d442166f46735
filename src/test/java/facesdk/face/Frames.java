/*
 * Builds one luma grid and renders it either as NV21 bytes or as a grey ARGB bitmap, so detection
 * through both paths sees identical pixels.
 */
package facesdk.face;

import android.graphics.Bitmap;

/**
 * Test frames: a dark 64x48 image with two bright textured faces, A at columns 8-23 and rows 8-23,
 * and the taller B at columns 36-55 and rows 10-37.
 */
public final class Frames {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 48;

    private Frames() {
    }

    public static int[] luma() {
        int[] luma = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int value = 16;
                if (x >= 8 && x < 24 && y >= 8 && y < 24) {
                    // A's values cycle diagonally from 150 to 220 in steps of 10 for texture. For
                    // example, x=8 and y=8 give 150 + (16 % 8)*10 = 150.
                    value = 150 + ((x + y) % 8) * 10;
                } else if (x >= 36 && x < 56 && y >= 10 && y < 38) {
                    // B drops 20 per step of x mod 4, and 30 more above row 20. For example, x=36
                    // and y=10 give 250 - 0 - 30 = 220.
                    value = 250 - (x % 4) * 20 - (y < 20 ? 30 : 0);
                }
                luma[y * WIDTH + x] = value;
            }
        }
        return luma;
    }

    /** The frame as NV21: the luma plane, then a neutral VU plane. */
    public static byte[] nv21() {
        int[] luma = luma();
        // 64*48*3/2 = 4608 bytes: the first 3072 take the luma, and the rest get 128.
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < luma.length ? luma[i] : 128);
        }
        return data;
    }

    /** The frame as a grey ARGB bitmap. */
    public static Bitmap bitmap() {
        int[] pixels = luma();
        for (int i = 0; i < pixels.length; i++) {
            // The luma goes into the red, green and blue bytes, with full alpha. For example, 16
            // becomes 0xff101010.
            pixels[i] = 0xff000000 | pixels[i] << 16 | pixels[i] << 8 | pixels[i];
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return bitmap;
    }
}
