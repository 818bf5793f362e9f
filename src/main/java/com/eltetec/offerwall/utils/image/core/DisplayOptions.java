/*
 * An immutable set of image options built through Builder; ImageLoader reads the package-private
 * fields directly. By default both caches are off and bitmaps decode as ARGB_8888.
 */
package com.eltetec.offerwall.utils.image.core;

import android.graphics.Bitmap;

/** How ImageLoader keeps and decodes the images. */
public class DisplayOptions {
    final boolean cacheInMemory;
    final boolean cacheOnDisk;
    final Bitmap.Config bitmapConfig;

    /**
     * Copies the builder's values, so changing the builder after build leaves this object
     * unchanged.
     */
    private DisplayOptions(Builder builder) {
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
        bitmapConfig = builder.bitmapConfig;
    }

    public static class Builder {
        private boolean cacheInMemory;
        private boolean cacheOnDisk;
        /**
         * Four bytes per pixel; a smaller config such as RGB_565 halves memory but drops alpha.
         */
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        public Builder cacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            this.cacheOnDisk = cacheOnDisk;
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        public DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }
}
