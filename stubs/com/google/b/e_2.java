// Stand-in for an obfuscated name of zxing core: the decode hint keys that QrCodeUtils:52-54
// puts. Hands on to com.google.zxing.DecodeHintType.
package com.google.b;

import com.google.zxing.DecodeHintType;

public enum e_2 {
    CHARACTER_SET(DecodeHintType.CHARACTER_SET),
    TRY_HARDER(DecodeHintType.TRY_HARDER),
    POSSIBLE_FORMATS(DecodeHintType.POSSIBLE_FORMATS);

    public final DecodeHintType type;

    e_2(DecodeHintType type) {
        this.type = type;
    }
}
