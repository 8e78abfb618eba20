// Stands in for Fresco's AbstractDraweeController (com.facebook.fresco): when attached it fetches its image request
// through the image pipeline and puts the placeholder, the image or the failure/retry image into the hierarchy,
// telling its listener; a tap after a failure retries when tap-to-retry is on.
package com.facebook.drawee.controller;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.interfaces.DraweeHierarchy;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractDraweeController<T, INFO> implements DraweeController {

    private static final AtomicInteger ID_COUNTER = new AtomicInteger();

    private final String id = String.valueOf(ID_COUNTER.getAndIncrement());
    private final ImageRequest imageRequest;
    private final ControllerListener<? super ImageInfo> controllerListener;
    private final boolean tapToRetryEnabled;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private GenericDraweeHierarchy hierarchy;
    private DataSource<CloseableReference<CloseableImage>> dataSource;
    private boolean attached;
    private boolean failed;
    private boolean done;

    protected AbstractDraweeController(ImageRequest imageRequest, ControllerListener<? super ImageInfo> listener,
                                       boolean tapToRetryEnabled) {
        this.imageRequest = imageRequest;
        this.controllerListener = listener;
        this.tapToRetryEnabled = tapToRetryEnabled;
    }

    @Override
    public DraweeHierarchy getHierarchy() {
        return hierarchy;
    }

    @Override
    public void setHierarchy(DraweeHierarchy hierarchy) {
        this.hierarchy = (GenericDraweeHierarchy) hierarchy;
        done = false;
        if (this.hierarchy != null && attached) {
            submitRequest();
        }
    }

    @Override
    public void onAttach() {
        attached = true;
        if (!done && dataSource == null && hierarchy != null) {
            submitRequest();
        }
    }

    /**
     * This only clears the flag, so the fetch keeps going and the image stays; Fresco instead
     * schedules a release on detach that closes the data source and resets the hierarchy.
     */
    @Override
    public void onDetach() {
        attached = false;
    }

    /**
     * Every tap-up after a failure resubmits with no cap, whereas Fresco stops retrying on tap
     * after a fixed number of attempts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (failed && tapToRetryEnabled && event.getAction() == MotionEvent.ACTION_UP) {
            submitRequest();
            return true;
        }
        return failed && tapToRetryEnabled;
    }

    private void submitRequest() {
        failed = false;
        hierarchy.reset();
        if (controllerListener != null) controllerListener.onSubmit(id, null);
        if (imageRequest == null) {
            return;
        }
        final DataSource<CloseableReference<CloseableImage>> source =
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
        dataSource = source;
        source.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            // The first result is taken as final and only bitmaps are shown, whereas Fresco
            // handles intermediate results and other image types.
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> ds) {
                if (ds != dataSource) return;
                dataSource = null;
                done = true;
                CloseableReference<CloseableImage> ref = ds.getResult();
                CloseableImage image = ref == null ? null : ref.get();
                if (image instanceof CloseableBitmap) {
                    hierarchy.setImage(new BitmapDrawable(Resources.getSystem(), ((CloseableBitmap) image).getUnderlyingBitmap()), 1f, true);
                    if (controllerListener != null) controllerListener.onFinalImageSet(id, image, null);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> ds) {
                if (ds != dataSource) return;
                dataSource = null;
                failed = true;
                if (tapToRetryEnabled) {
                    hierarchy.setRetry(ds.getFailureCause());
                } else {
                    hierarchy.setFailure(ds.getFailureCause());
                }
                if (controllerListener != null) controllerListener.onFailure(id, ds.getFailureCause());
            }
        }, uiHandler::post);
    }
}
