// Stand-in for an obfuscated name of universal-image-loader 1.9.5: its log (Splash:198-221
// write warnings). Hands on to L.
package com.b.a.c;

import com.nostra13.universalimageloader.utils.L;

public final class a_2 {

    private a_2() {
    }

    /** Logs a warning. */
    public static void c(String message) {
        L.w(message);
    }
}
