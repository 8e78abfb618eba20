// Stands in for Fresco's entry point (com.facebook.fresco): the shared image pipeline and controller builders.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;

public class Fresco {

    private static ImagePipeline imagePipeline;
    private static boolean initialized;

    public static synchronized void initialize(Context context) {
        if (!initialized) {
            Context app = context.getApplicationContext();
            imagePipeline = new ImagePipeline(app != null ? app : context);
            initialized = true;
        }
    }

    public static synchronized boolean hasBeenInitialized() {
        return initialized;
    }

    public static synchronized ImagePipeline getImagePipeline() {
        // Works before initialize, with a null context, where Fresco throws until it is
        // initialized.
        if (imagePipeline == null) {
            imagePipeline = new ImagePipeline(null);
        }
        return imagePipeline;
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
