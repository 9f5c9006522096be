// Stand-in for an obfuscated name of universal-image-loader 1.9.5: its storage helper
// (Splash:186 asks whether the app may write to external storage before using it for the cache).
package com.b.a.c;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class c_2 {

    private c_2() {
    }

    /** True when the app holds the external storage write permission. */
    public static boolean a(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
