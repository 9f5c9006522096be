// Stand-in for the QR code scanner activity (a camera, a device): started for a result by
// InitialAddNewAccount:384, AddedAccounts:805 and AddAccountByQR:235. It takes the camera frame
// from a picture file: the intent's data Uri if set, else qr_frame.png in the app's files
// folder. It reads the code through the app's QrCodeUtils (convertRgbToYuv, then decodeQrCode)
// and returns RESULT_OK with the text under "com.blikoon.qrcodescanner.got_qr_scan_relult",
// else RESULT_CANCELED. The texts the callers put in the intent have no screen to go to.
package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.blikoon.qrcodescanner.decode.QrCodeUtils;
import com.google.zxing.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class QrCodeActivity extends Activity {

    private static final String FRAME_FILE = "qr_frame.png";
    private static final String EXTRA_RESULT = "com.blikoon.qrcodescanner.got_qr_scan_relult";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = scan();
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The text of the code in the frame, or null when there is no frame or no code. */
    private String scan() {
        Uri uri = getIntent().getData();
        Bitmap frame;
        try (InputStream in = uri != null ? getContentResolver().openInputStream(uri)
                : new FileInputStream(new File(getFilesDir(), FRAME_FILE))) {
            frame = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.d("QrCodeActivity", "no camera frame: " + e);
            return null;
        }
        if (frame == null) {
            return null;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        // the Y plane, then one V,U pair per 2x2 block (odd sides round up)
        byte[] yuv = new byte[width * height + ((width + 1) / 2) * ((height + 1) / 2) * 2];
        QrCodeUtils.convertRgbToYuv(yuv, pixels, width, height);
        Result result = QrCodeUtils.decodeQrCode(yuv, width, height);
        return result != null ? result.getText() : null;
    }
}
