// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the display options, built
// from their builder a_2 (Splash:272). Hands on to DisplayImageOptions.
package com.b.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public final class b_2 {

    final DisplayImageOptions options;

    public b_2(a_2 builder, byte unused) {
        options = builder.build();
    }

    /** The display options builder. Hands on to DisplayImageOptions.Builder. */
    public static class a_2 extends DisplayImageOptions.Builder {
    }
}
