/*
 * Helpers for a QR scanning path: a power-of-two downsampling factor for bitmap decoding,
 * conversion of ARGB pixels into a luminance-first YUV byte frame, and ZXing QR decoding of such a
 * frame. convertRgbToYuv writes the layout that decodeQrCode reads, and the decoder uses only the
 * leading width*height luminance bytes.
 */
package com.blikoon.qrcodescanner.decode;

import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Hashtable;

public final class QrCodeUtils
{
    public static byte[] frameData;

    /**
     * Reads outHeight and outWidth, so they must be filled before the call (unset fields are 0 and
     * give 1). The factor doubles while both half-dimensions divided by it stay above 256. For
     * 2000x1500 the halves are 1000x750: at 1 both exceed 256, giving 2; at 2, 500 and 375 exceed
     * it, giving 4; at 4, 250 fails, so the result is 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options)
    {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > 256 || width > 256)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while (halfHeight / inSampleSize > 256 && halfWidth / inSampleSize > 256)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns null when reading throws a ReaderException, so callers must check the result. data is read as a
     * width-by-height frame.
     */
    public static Result decodeQrCode(byte[] data, int width, int height)
    {
        try
        {
            // The hints decode text as UTF-8, spend extra effort searching, and limit the reader
            // to QR codes.
            Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);
            // The crop covers the whole frame from offset 0,0 with no horizontal flip, so data is
            // read as width*height luminance bytes. Only ReaderException is caught, so other
            // exceptions from these calls reach the caller.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            HybridBinarizer binarizer = new HybridBinarizer(source);
            BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
            QRCodeReader reader = new QRCodeReader();
            return reader.decode(binaryBitmap, hints);
        }
        catch (ReaderException e)
        {
            // result not found
        }
        return null;
    }

    /**
     * Writes an NV21-style frame: the Y plane fills output[0, width*height), then V,U byte pairs
     * follow from index width*height, one pair per pixel at an even row and even column. A 4x2
     * input gives 8 Y bytes and then pairs for (0,0) and (0,2), 12 bytes in all. input is read
     * row-major and alpha is ignored.
     */
    public static void convertRgbToYuv(byte[] output, int[] input, int width, int height)
    {
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        for (int j = 0; j < height; j++)
        {
            for (int i = 0; i < width; i++)
            {
                int R = (input[yIndex] & 0xff0000) >> 16;
                int G = (input[yIndex] & 0xff00) >> 8;
                int B = input[yIndex] & 0xff;

                // well known RGB to YUV algorithm
                int Yvalue = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int Uvalue = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int Vvalue = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // With channels masked to 0..255, white (255,255,255) gives Y
                // ((220*255+128)>>8)+16 = 235 and U = V = 128. The clamps hold each value to a
                // byte range before the casts below.
                Yvalue = Math.max(0, Math.min(Yvalue, 255));
                Uvalue = Math.max(0, Math.min(Uvalue, 255));
                Vvalue = Math.max(0, Math.min(Vvalue, 255));

                // yIndex serves as both the input pixel index and the Y output index, since both
                // advance once per pixel.
                output[yIndex++] = (byte) Yvalue;

                // Interleaved V/U samples for every second row and column, after the full Y plane
                if (j % 2 == 0 && i % 2 == 0)
                {
                    // V is written before U in each pair.
                    output[uvIndex++] = (byte) Vvalue;
                    output[uvIndex++] = (byte) Uvalue;
                }
            }
        }
    }
}
