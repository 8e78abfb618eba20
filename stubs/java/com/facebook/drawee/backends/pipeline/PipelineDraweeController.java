// Stands in for Fresco's PipelineDraweeController (com.facebook.fresco): the controller that loads through the image pipeline.
package com.facebook.drawee.backends.pipeline;

import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

public class PipelineDraweeController extends AbstractDraweeController<CloseableReference<CloseableImage>, ImageInfo> {

    PipelineDraweeController(ImageRequest imageRequest, ControllerListener<? super ImageInfo> listener,
                             boolean tapToRetryEnabled) {
        super(imageRequest, listener, tapToRetryEnabled);
    }
}
