// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the task processing orders
// (Splash:223 picks b, last in first out). Hands on to QueueProcessingType.
package com.b.a.b.a;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public final class b_2 {

    public static final QueueProcessingType a = QueueProcessingType.FIFO;
    public static final QueueProcessingType b = QueueProcessingType.LIFO;

    private b_2() {
    }
}
