/*
 * Immutable image loader settings that can only be made through the nested Builder. The private
 * constructor copies the builder's four values into package-private final fields. Unset values
 * fall back to the options of a fresh DisplayOptions.Builder, a 1024 KB memory cache and 3
 * download threads.
 */
package com.eltetec.offerwall.utils.image.core;

import android.content.Context;

/** ImageLoader's set-up: display options, memory cache size (KB) and download threads. */
public class ImageLoaderConfig {
    final Context context;
    final DisplayOptions displayOptions;
    final int memoryCacheSize;
    final int threadPoolSize;

    private ImageLoaderConfig(Builder builder) {
        context = builder.context;
        displayOptions = builder.displayOptions;
        memoryCacheSize = builder.memoryCacheSize;
        threadPoolSize = builder.threadPoolSize;
    }

    public static class Builder {
        private final Context context;
        private DisplayOptions displayOptions = new DisplayOptions.Builder().build();
        private int memoryCacheSize = 1024;
        private int threadPoolSize = 3;

        public Builder(Context context) {
            // Keeps the application context, so a long-held config does not keep an Activity
            // alive. A null context throws here.
            this.context = context.getApplicationContext();
        }

        public Builder displayOptions(DisplayOptions displayOptions) {
            this.displayOptions = displayOptions;
            return this;
        }

        public Builder memoryCacheSize(int kilobytes) {
            this.memoryCacheSize = kilobytes;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        /**
         * Each build() takes a snapshot of the current values, so builder calls made afterwards do
         * not change configs already built.
         */
        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }
    }
}
