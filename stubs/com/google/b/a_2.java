// Stand-in for an obfuscated name of zxing core: the barcode formats (QrCodeUtils:54 names
// QR_CODE). Hands on to com.google.zxing.BarcodeFormat.
package com.google.b;

import com.google.zxing.BarcodeFormat;

public enum a_2 {
    QR_CODE(BarcodeFormat.QR_CODE);

    public final BarcodeFormat format;

    a_2(BarcodeFormat format) {
        this.format = format;
    }
}
