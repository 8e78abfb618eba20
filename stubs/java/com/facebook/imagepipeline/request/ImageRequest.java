// Stands in for Fresco's ImageRequest (com.facebook.fresco): what to fetch (res, file, asset, content or http URI)
// and how to decode it.
package com.facebook.imagepipeline.request;

import android.net.Uri;

import com.facebook.imagepipeline.common.ResizeOptions;

public class ImageRequest {

    private final Uri sourceUri;
    private final ResizeOptions resizeOptions;

    ImageRequest(ImageRequestBuilder builder) {
        this.sourceUri = builder.sourceUri;
        this.resizeOptions = builder.resizeOptions;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public ResizeOptions getResizeOptions() {
        return resizeOptions;
    }
}
