// Stand-in for an obfuscated name of universal-image-loader 1.9.5: the loader configuration,
// made from its builder a_2, whose fields Splash:194-272 fills (Splash sets every default
// itself). Hands on to ImageLoaderConfiguration, built through ImageLoaderConfiguration.Builder.
package com.b.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.concurrent.Executor;

public final class d_2 {

    final ImageLoaderConfiguration configuration;

    public d_2(a_2 b, byte unused) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(b.b);
        if (b.e) {
            builder.taskExecutor(b.c);
        } else {
            // a default executor: the loader makes it from the same settings
            builder.threadPoolSize(b.g).threadPriority(b.h).tasksProcessingOrder(b.j);
        }
        if (b.f) {
            builder.taskExecutorForCachedImages(b.d);
        }
        // n already keeps one size per image when i is set (Splash:262-263)
        builder.memoryCache(b.n)
                .diskCache(b.o)
                .imageDownloader(b.q)
                .imageDecoder(b.r)
                .defaultDisplayImageOptions(b.s.options);
        if (b.t) {
            builder.writeDebugLogs();
        }
        configuration = builder.build();
    }

    /** The configuration builder: Splash reads and sets its fields. */
    public static class a_2 {
        /** application context */
        public final Context b;
        /** task executor, and the one for cached images */
        public Executor c;
        public Executor d;
        /** whether c, d were set by the app rather than made from g, h, j */
        public boolean e;
        public boolean f;
        /** thread pool size, thread priority */
        public int g = ImageLoaderConfiguration.Builder.DEFAULT_THREAD_POOL_SIZE;
        public int h = ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY;
        /** keep one size per image in memory */
        public boolean i;
        /** task processing order */
        public QueueProcessingType j = ImageLoaderConfiguration.Builder.DEFAULT_TASK_PROCESSING_TYPE;
        /** memory cache size in bytes (0 = default), disk cache size in bytes, disk cache file count */
        public int k;
        public long l;
        public int m;
        public MemoryCache n;
        public DiskCache o;
        public FileNameGenerator p;
        public ImageDownloader q;
        public ImageDecoder r;
        /** default display options */
        public b_2 s;
        /** write debug logs */
        public boolean t;

        public a_2(Context context) {
            b = context.getApplicationContext();
        }
    }
}
