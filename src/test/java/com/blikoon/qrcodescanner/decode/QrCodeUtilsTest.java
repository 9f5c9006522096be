/*
 * Checks the QR decode path on a synthetic frame. A ZXing-encoded text becomes ARGB pixels,
 * convertRgbToYuv packs them into a YUV buffer, and decodeQrCode must return the same text, or
 * null for a plain white frame.
 */
package com.blikoon.qrcodescanner.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.Arrays;

/** A camera frame made here is read back through convertRgbToYuv, then decodeQrCode. */
public class QrCodeUtilsTest {

    private static final int SIZE = 240;

    @Test
    public void readsTheTextOfAQrFrame() throws Exception {
        String text = "{\"sip_username\":\"1001\",\"sip_server\":\"sip.example.test\"}";
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Opaque black for set bits and opaque white otherwise; the alpha byte is FF in
                // both.
                pixels[y * SIZE + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Result result = decode(pixels);

        assertNotNull(result);
        assertEquals(text, result.getText());
    }

    @Test
    public void returnsNullForAFrameWithoutACode() {
        int[] pixels = new int[SIZE * SIZE];
        Arrays.fill(pixels, 0xFFFFFFFF);

        assertNull(decode(pixels));
    }

    private static Result decode(int[] pixels) {
        // A full-size luma plane plus half as many bytes again for chroma: 240 × 240 × 3 / 2 =
        // 86400 bytes.
        byte[] yuv = new byte[SIZE * SIZE * 3 / 2];
        QrCodeUtils.convertRgbToYuv(yuv, pixels, SIZE, SIZE);
        return QrCodeUtils.decodeQrCode(yuv, SIZE, SIZE);
    }
}
