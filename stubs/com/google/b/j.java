// Stand-in for an obfuscated name of zxing core: the reading failure that QrCodeUtils:60
// catches ("result not found"). com.google.b.b.a_2 throws it for every zxing ReaderException
// (no code found, checksum or format error), the cause kept.
package com.google.b;

public final class j extends Exception {

    public j(Throwable cause) {
        super(cause);
    }
}
