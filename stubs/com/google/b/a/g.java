// Stand-in for an obfuscated name of zxing core: the binarizer (QrCodeUtils:56). Hands on to
// com.google.zxing.common.HybridBinarizer.
package com.google.b.a;

import com.google.b.i;
import com.google.zxing.common.HybridBinarizer;

public final class g {

    public final HybridBinarizer binarizer;

    public g(i source) {
        binarizer = new HybridBinarizer(source.source);
    }
}
