// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the memory cache that keeps
// one size per image (Splash:263). Hands on to FuzzyKeyMemoryCache.
package com.b.a.a.b.a;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.FuzzyKeyMemoryCache;

import java.util.Comparator;

public class a_2 extends FuzzyKeyMemoryCache {

    public a_2(MemoryCache cache, Comparator<String> keyComparator) {
        super(cache, keyComparator);
    }
}
