// Stands in for Fresco's ImageInfo (com.facebook.fresco): the size of a decoded image.
package com.facebook.imagepipeline.image;

public interface ImageInfo {

    int getWidth();

    int getHeight();
}
