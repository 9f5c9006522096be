// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the disk cache in one folder
// (Splash:207). Hands on to UnlimitedDiskCache.
package com.b.a.a.a.a;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import java.io.File;

public class b_2 extends UnlimitedDiskCache {

    public b_2(File cacheDir) {
        super(cacheDir);
    }
}
