// Stands in for Fresco's ImageRequestBuilder (com.facebook.fresco): builds an ImageRequest for a source URI.
package com.facebook.imagepipeline.request;

import android.net.Uri;

import com.facebook.imagepipeline.common.ResizeOptions;

/**
 * Keeps the progressive and auto-rotate flags but never passes them to ImageRequest, unlike
 * Fresco, whose request carries both.
 */
public class ImageRequestBuilder {

    Uri sourceUri;
    ResizeOptions resizeOptions;
    boolean progressiveRenderingEnabled;
    boolean autoRotateEnabled;

    private ImageRequestBuilder(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public ImageRequestBuilder setProgressiveRenderingEnabled(boolean enabled) {
        this.progressiveRenderingEnabled = enabled;
        return this;
    }

    public ImageRequestBuilder setAutoRotateEnabled(boolean enabled) {
        this.autoRotateEnabled = enabled;
        return this;
    }

    public ImageRequestBuilder setResizeOptions(ResizeOptions resizeOptions) {
        this.resizeOptions = resizeOptions;
        return this;
    }

    public ImageRequest build() {
        return new ImageRequest(this);
    }
}
