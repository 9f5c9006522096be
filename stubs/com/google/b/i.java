// Stand-in for an obfuscated name of zxing core: the luminance source over a YUV frame
// (QrCodeUtils:55: data, data width, data height, width, height, read from the top left).
// Hands on to com.google.zxing.PlanarYUVLuminanceSource.
package com.google.b;

import com.google.zxing.PlanarYUVLuminanceSource;

public final class i {

    public final PlanarYUVLuminanceSource source;

    public i(byte[] data, int dataWidth, int dataHeight, int width, int height) {
        source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, 0, 0, width, height, false);
    }
}
