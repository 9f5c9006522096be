// Stand-in for an obfuscated name of zxing core: the binary bitmap (QrCodeUtils:57). Hands on
// to com.google.zxing.BinaryBitmap.
package com.google.b;

import com.google.b.a.g;
import com.google.zxing.BinaryBitmap;

public final class c_2 {

    public final BinaryBitmap bitmap;

    public c_2(g binarizer) {
        bitmap = new BinaryBitmap(binarizer.binarizer);
    }
}
