// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the default disk-cache file
// name generator (Splash:241). Hands on to HashCodeFileNameGenerator.
package com.b.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;

public class b_2 extends HashCodeFileNameGenerator {
}
