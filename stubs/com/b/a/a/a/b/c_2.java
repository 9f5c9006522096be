// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the MD5 disk-cache file name
// generator (Splash:202). Hands on to Md5FileNameGenerator.
package com.b.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c_2 extends Md5FileNameGenerator {
}
