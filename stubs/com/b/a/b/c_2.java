// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the image loader
// (Splash:226 a() the instance, Splash:274 a(d_2) its start). Hands on to ImageLoader.
package com.b.a.b;

import com.nostra13.universalimageloader.core.ImageLoader;

public final class c_2 {

    private static final c_2 instance = new c_2();

    private c_2() {
    }

    public static c_2 a() {
        return instance;
    }

    /** Starts the image loader with this configuration. */
    public void a(d_2 configuration) {
        ImageLoader.getInstance().init(configuration.configuration);
    }
}
