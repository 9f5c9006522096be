// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the memory-cache key
// comparator that ignores the image size (Splash:30, 263). Hands on to
// MemoryCacheUtils.createFuzzyKeyComparator().
package com.b.a.c;

import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Comparator;

public class b_2$1 implements Comparator<String> {

    private final Comparator<String> comparator = MemoryCacheUtils.createFuzzyKeyComparator();

    @Override
    public int compare(String key1, String key2) {
        return comparator.compare(key1, key2);
    }
}
