// Stand-in for com.google.mlkit.vision.common.InputImage (ML Kit, not served): the brightness (Y plane)
// of a camera frame, turned upright by the given degrees, for the zxing-backed BarcodeScanner stand-in.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public final class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;

    private InputImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane y = image.getPlanes()[0];
        ByteBuffer buffer = y.getBuffer();
        int rowStride = y.getRowStride();
        int pixelStride = y.getPixelStride();
        byte[] upright = new byte[w * h];
        boolean sideways = rotationDegrees == 90 || rotationDegrees == 270;
        int outWidth = sideways ? h : w;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                byte value = buffer.get(row * rowStride + col * pixelStride);
                int x;
                int yOut;
                switch (rotationDegrees) {
                    case 90: x = h - 1 - row; yOut = col; break;
                    case 180: x = w - 1 - col; yOut = h - 1 - row; break;
                    case 270: x = row; yOut = w - 1 - col; break;
                    // Any rotation other than 90, 180 or 270 is treated as 0 here, whereas ML
                    // Kit's InputImage throws IllegalArgumentException for rotations other than 0,
                    // 90, 180 and 270.
                    default: x = col; yOut = row; break;
                }
                upright[yOut * outWidth + x] = value;
            }
        }
        return new InputImage(upright, outWidth, sideways ? w : h);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Upright brightness, one byte a pixel, row after row. */
    public byte[] getLuminance() {
        return luminance;
    }
}
