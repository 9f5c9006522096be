/*
 * Runs QrCodeActivity under Robolectric with picture files made by ZXing. One picture holds a QR
 * code of a small JSON text, which must come back as the OK result extra; the other is blank and
 * must cancel. writePicture draws a BitMatrix as black and white pixels in a PNG. scan() creates
 * the activity and requires that it has already finished during create, so its result is set
 * synchronously.
 */
package com.blikoon.qrcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The scanner reads the camera frame from a picture file. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest {

    private static final int SIZE = 240;

    @Test
    public void returnsTheTextOfTheQrPicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String text = "{\"sip_username\":\"1001\"}";
        // This intent carries no data URI; the code exists only in the file written here,
        // qr_frame.png in the files directory.
        writePicture(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE),
                new File(context.getFilesDir(), "qr_frame.png"));

        ShadowActivity scanner = scan(new Intent(context, QrCodeActivity.class));

        assertEquals(Activity.RESULT_OK, scanner.getResultCode());
        assertEquals(text, scanner.getResultIntent().getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult"));
    }

    @Test
    public void cancelsForAPictureWithoutACode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File blank = new File(context.getCacheDir(), "blank.png");
        // A new square BitMatrix has every bit unset, so the picture is all white and holds no
        // code.
        writePicture(new BitMatrix(SIZE), blank);

        ShadowActivity scanner = scan(new Intent(context, QrCodeActivity.class).setData(Uri.fromFile(blank)));

        assertEquals(Activity.RESULT_CANCELED, scanner.getResultCode());
    }

    private static ShadowActivity scan(Intent intent) {
        Activity activity = Robolectric.buildActivity(QrCodeActivity.class, intent).create().get();
        // Checking isFinishing right after create() requires the activity to decode and finish
        // within onCreate, without being resumed.
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    private static void writePicture(BitMatrix matrix, File file) throws Exception {
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set bits become black and unset bits white, the dark-on-light form a QR reader
                // expects.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", file);
    }
}
