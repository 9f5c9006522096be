// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the image downloader
// (Splash:266). Hands on to BaseImageDownloader.
package com.b.a.b.d;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class a_2 extends BaseImageDownloader {

    public a_2(Context context) {
        super(context);
    }
}
