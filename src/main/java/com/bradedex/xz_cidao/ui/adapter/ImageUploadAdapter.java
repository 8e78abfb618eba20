/*
 * Shows a list of selected images in a RecyclerView, one ImageViewHolder per ImageItem, each with
 * a remove badge and an upload-state overlay. onBindViewHolder loads the item's image through
 * Fresco with ImageViewHolder.bind, then picks the overlay from the item's status code. Several
 * events go to the single OnImageActionListener set with setListener: clicks on the photo, the
 * remove badge and the resend area, and the moment a status-3 image finishes loading. Items are
 * read from the caller's list on every bind, so changes to that list show only after the adapter
 * is notified.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.R;

import analytics.CacheHolder;

import java.io.File;
import java.util.List;

/**
 * 用于显示选择的图片文件
 */
public class ImageUploadAdapter extends RecyclerView.Adapter {

    /**
     * Row type codes. getItemViewType reports TYPE_ITEM for every position, so onCreateViewHolder
     * only ever builds ImageViewHolder rows from this adapter.
     */
    public static final int TYPE_CAMERA = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_RESERVED_2 = 2;
    public static final int TYPE_RESERVED_3 = 3;
    public static final int TYPE_RESERVED_4 = 4;

    private static final int DEFAULT_VIEW_TYPE = TYPE_ITEM;

    private Context context;

    private List<ImageItem> items;

    private boolean showRemove;

    private boolean readOnly;

    /**
     * showRemove decides whether the remove badge may show outside the sending state. readOnly
     * changes how bind resolves a path that has no local file.
     */
    public ImageUploadAdapter(Context context, List<ImageItem> items, boolean showRemove, boolean readOnly) {
        this.context = context;
        this.showRemove = showRemove;
        this.readOnly = readOnly;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            return new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ask_question_upload_item, parent, false));
        }
        return null;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setListener(OnImageActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The type is fixed regardless of position, and onCreateViewHolder handles only this value, so
     * any new type needs a matching branch there.
     */
    @Override
    public int getItemViewType(int position) {
        return DEFAULT_VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ImageViewHolder) {
            ImageViewHolder vh = (ImageViewHolder)holder;
            ImageItem imgItem = items.get(position);
            vh.bind(imgItem);

            // The badge is set before the status switch, so showSending, which hides the badge,
            // wins while an item is sending.
            if (showRemove) {
                vh.removeView.setVisibility(View.VISIBLE);
            } else {
                vh.removeView.setVisibility(View.GONE);
            }

            // Status 2 shows the progress wheel with resend disabled, and 1 shows the error icon
            // with resend enabled. Any other value, including the 3 and 4 used by bind's load
            // callbacks, clears the overlay.
            switch (imgItem.status) {
                case 2:
                    vh.showSending();
                    break;
                case 1:
                    vh.showFailed();
                    break;
                default:
                    vh.resetState();
            }
        } else if (holder instanceof CameraViewHolder) {
            // Position 0 gets the camera icon and later positions get the add icon.
            if (position == 0) {
                ((CameraViewHolder)holder).takePhotoView.setImageResource(R.drawable.ic_camera_white);
            } else {
                ((CameraViewHolder)holder).takePhotoView.setImageResource(R.drawable.ic_add_white);
            }
        }
    }
    
    /**
     * Click callbacks receive the adapter position read at click time, while onImageReady receives
     * the item's path instead of a position.
     */
    public interface OnImageActionListener {
    	void onImageReady(String imagePath);
        void onTakePhotoClick();
        void onPhotoClick(int position);
        void onRemoveClick(int position);
        void onResendClick(int position);
    }
    
    /**
     * Mutable row model held in the caller's list. bind's failure callback writes status 4 into it
     * directly.
     */
    public static class ImageItem {
    	
        public String path;
        
        public String url = "";
        
        public int status;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView removeView;
        private SimpleDraweeView photoView;
        private FrameLayout resendContainer;
        private ProgressWheel progressWheel;
        private ImageView errorView;

        /**
         * One listener is shared by the three clickable views and dispatched by view id.
         * getAdapterPosition is read on each click, so a row that has moved reports its current
         * position.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final int position = getAdapterPosition();
                switch (v.getId()) {
                    case R.id.photoImageView:
                    	if (listener != null) listener.onPhotoClick(position);
                        break;
                    case R.id.removeImageView:
                    	if (listener != null) listener.onRemoveClick(position);
                        break;
                    case R.id.resendContainer:
                    	if (listener != null) listener.onResendClick(position);
                        break;
                }
            }
        };

        public ImageViewHolder(View view) {
            super(view);
            this.removeView = view.findViewById(R.id.removeImageView);
            this.photoView = view.findViewById(R.id.photoImageView);
            this.resendContainer = view.findViewById(R.id.resendContainer);
            this.progressWheel = view.findViewById(R.id.msgSendProgressWheel);
            this.errorView = view.findViewById(R.id.msgSendError);

            this.photoView.setOnClickListener(clickListener);
            this.removeView.setOnClickListener(clickListener);
            this.resendContainer.setOnClickListener(clickListener);

            // The overlay stays hidden until onBindViewHolder picks a state.
            this.resendContainer.setVisibility(View.GONE);
            this.progressWheel.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
        }

        public void resetState() {
            this.resendContainer.setVisibility(View.GONE);
            this.errorView.setVisibility(View.GONE);
            this.progressWheel.setVisibility(View.GONE);
            if (showRemove) this.removeView.setVisibility(View.VISIBLE);
        }

        public void bind(ImageItem item) {
            // An empty path clears the controller and the hierarchy before returning, so a
            // recycled view does not keep showing its previous image.
            if (TextUtils.isEmpty(item.path)) {
                if (photoView != null) {
                    photoView.setController(null);
                    photoView.getHierarchy().reset();
                }
                return;
            }
            if (photoView == null) return;

            Uri uri;
            // Resolution order: an existing local file first. Otherwise, in read-only mode, a file
            // from CacheHolder.getPackageFile, then a URL from the cache. Outside read-only mode
            // the path string itself is parsed as a URI.
            File imageFile = new File(item.path);
            if (imageFile.exists()) {
                uri = Uri.fromFile(imageFile);
            } else {
                if (readOnly) {
                    imageFile = CacheHolder.getPackageFile(item.path);
                    if (imageFile != null && imageFile.exists()) {
                        uri = Uri.fromFile(imageFile);
                    } else {
                        String url = CacheHolder.getCache().getCachedUrl(item.path);
                        uri = Uri.parse(url);
                    }
                } else {
                    uri = Uri.parse(item.path);
                }
            }

            // Auto-rotate follows the image's orientation metadata. ResizeOptions of 64 by 64 asks
            // the pipeline to decode a downsampled thumbnail instead of the full bitmap.
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setAutoRotateEnabled(true)
                    .setResizeOptions(new ResizeOptions(64, 64))
                    .build();
            BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable ImageInfo imageInfo,
                        @Nullable Animatable anim) {

                    if (imageInfo == null) {
                        return;
                    }

                    // Only status-3 items report readiness, and only once the final image has been
                    // set, passing the item's path back.
                    if (item.status == 3) {
                        if (listener != null) {
                            listener.onImageReady(item.path);
                        }
                    }
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    // The failure is recorded on the item only. The row is not rebound here, and
                    // at the next bind status 4 falls to resetState like any other unknown value.
                    item.status = 4;
                }
            };

            // A fresh hierarchy is built on every bind, with center-crop scaling and a failure
            // drawable shown when the request fails.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    .setFailureImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail))
                    .build();
            photoView.setHierarchy(hierarchy);
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(controllerListener)
                    .setImageRequest(request)
                    .build();
            photoView.setController(controller);
        }


        /**
         * Error icon plus an enabled resend area. The badge comes back only when showRemove is
         * set.
         */
        public void showFailed() {
            this.resendContainer.setVisibility(View.VISIBLE);
            this.errorView.setVisibility(View.VISIBLE);
            this.progressWheel.setVisibility(View.GONE);
            if (showRemove) this.removeView.setVisibility(View.VISIBLE);
            this.resendContainer.setEnabled(true);
        }

        /**
         * The progress wheel shows and the resend area is disabled, so taps on it do not reach
         * onResendClick. The badge is hidden even when showRemove is set.
         */
        public void showSending() {
            this.resendContainer.setVisibility(View.VISIBLE);
            this.progressWheel.setVisibility(View.VISIBLE);
            this.errorView.setVisibility(View.GONE);
            this.resendContainer.setEnabled(false);
            this.removeView.setVisibility(View.GONE);
        }
    }

    /**
     * Read by every holder. While it is null, clicks and load-ready events are dropped.
     */
    private OnImageActionListener listener;

    private class CameraViewHolder extends RecyclerView.ViewHolder {

        ImageView takePhotoView;

        public CameraViewHolder(View view) {
            super(view);
            this.takePhotoView = view.findViewById(R.id.takePhotoImageView);
            // The click is taken on the whole row, not only on the icon.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onTakePhotoClick();
                }
            });
        }
    }
}
