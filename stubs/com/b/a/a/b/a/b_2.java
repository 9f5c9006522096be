// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the memory cache of a given
// size in bytes (Splash:260). Hands on to LruMemoryCache.
package com.b.a.a.b.a;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

public class b_2 extends LruMemoryCache {

    public b_2(int maxSize) {
        super(maxSize);
    }
}
