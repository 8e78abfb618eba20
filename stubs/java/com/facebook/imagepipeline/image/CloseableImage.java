// Stands in for Fresco's CloseableImage (com.facebook.fresco): a decoded image that can be closed.
package com.facebook.imagepipeline.image;

import java.io.Closeable;

public abstract class CloseableImage implements Closeable, ImageInfo {

    @Override
    public abstract void close();
}
