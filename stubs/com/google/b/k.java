// Stand-in for an obfuscated name of zxing core: the decode result that
// QrCodeUtils.decodeQrCode returns. Hands on to com.google.zxing.Result.
package com.google.b;

import com.google.zxing.Result;

public final class k {

    private final Result result;

    public k(Result result) {
        this.result = result;
    }

    /** The text the code holds. */
    public String getText() {
        return result.getText();
    }
}
