// Stands in for Fresco's CloseableStaticBitmap (com.facebook.fresco): the still Bitmap that a fetch decodes.
package com.facebook.imagepipeline.image;

import android.graphics.Bitmap;

/**
 * Clears only the bitmap field on close, whereas Fresco's CloseableStaticBitmap also releases the
 * bitmap's shared reference.
 */
public class CloseableStaticBitmap extends CloseableBitmap {

    private Bitmap bitmap;
    private final int width;
    private final int height;

    public CloseableStaticBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    @Override
    public synchronized Bitmap getUnderlyingBitmap() {
        return bitmap;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public synchronized void close() {
        bitmap = null;
    }
}
