// Stands in for Fresco's ResizeOptions (com.facebook.fresco): the size an image is decoded down to.
package com.facebook.imagepipeline.common;

public class ResizeOptions {

    public final int width;
    public final int height;

    public ResizeOptions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
