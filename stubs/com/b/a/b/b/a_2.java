// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the image decoder
// (Splash:269, with the log flag). Hands on to BaseImageDecoder.
package com.b.a.b.b;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

public class a_2 extends BaseImageDecoder {

    public a_2(boolean loggingEnabled) {
        super(loggingEnabled);
    }
}
