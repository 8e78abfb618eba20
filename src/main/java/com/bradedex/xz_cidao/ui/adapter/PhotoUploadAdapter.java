/*
 * Shows a grid of upload photos plus an optional add tile in a RecyclerView, with overlays for the
 * sending and failed states. Rows below items.size() bind a PhotoItem through PhotoViewHolder,
 * which resolves the path to a local file, a cached file or a URL and loads it with Fresco; the
 * trailing row, when present, is the add tile. Taps on the photo, remove, resend and add views all
 * go to the one UploadActionListener given to setListener, and a placeholder item reports through
 * onPhotoLoaded once its image arrives. The list passed in is kept by reference, so changes to it
 * show only after the adapter is notified.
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

import java.io.File;
import java.util.List;

import analytics.CacheHolder;

public class PhotoUploadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Values for PhotoItem.state, not view types: onBindViewHolder shows the failed overlay for
     * TYPE_PHOTO, the progress wheel for TYPE_ADD, and clears both for any other value; only
     * TYPE_PLACEHOLDER triggers onPhotoLoaded.
     */
    public  static final int TYPE_EMPTY = 0;
    public  static final int TYPE_PHOTO = 1;
    public  static final int TYPE_ADD = 2;
    public  static final int TYPE_PLACEHOLDER = 3;

    /**
     * View types returned by getItemViewType; they share numbers with TYPE_PHOTO and TYPE_ADD but
     * are a separate set of values.
     */
    private static final int PHOTO_VIEW_TYPE = 1;
    private static final int ADD_VIEW_TYPE = 2;
    private List<PhotoItem> items;
    /**
     * Compared with items.size() to decide whether the add tile is shown; the default is 9.
     */
    private int maxPhotoCount = 9;
    private Context context;
    private UploadActionListener listener;
    private boolean editable;
    private boolean cacheEnabled;


    /**
     * state holds one of the TYPE_ constants above.
     */
    public static class PhotoItem {
        public String path;
        public int state;
    }

    public interface UploadActionListener {
        void onPhotoClicked(int position);

        void onRemoveClicked(int position);

        void onPhotoLoaded(String path);

        void onAddClicked();

        void onResendClicked(int position);
    }

    /**
     * A null or negative maxImageCount keeps the default of 9; 0 is accepted and then hides the
     * add tile whenever editable, since every size is at least 0.
     */
    public PhotoUploadAdapter(Context context, List<PhotoItem> images, boolean editable, boolean cacheEnabled, Integer maxImageCount) {
        this.context = context;
        this.editable = editable;
        this.cacheEnabled = cacheEnabled;
        items = images;
        if(maxImageCount != null && maxImageCount >= 0) {
            maxPhotoCount = maxImageCount.intValue();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == PHOTO_VIEW_TYPE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_page_photo_upload_item, parent, false);
            return new PhotoViewHolder(view);
        } else if (viewType == ADD_VIEW_TYPE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_page_photo_add_button, parent, false);
            return new AddPhotoViewHolder(view);
        }

        return null;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setListener(UploadActionListener listener) {
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        // An empty or null list still yields one row, the add tile; when not editable that tile is
        // bound as GONE, so nothing is visible. With 3 items, editable gives 4 rows and read-only
        // gives 3.
        if (items == null || items.isEmpty())
            return 1;
        else
            if (editable)
                return items.size() + 1;
            else
                return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null || items.isEmpty())
            return ADD_VIEW_TYPE;

        // In editable mode only position items.size(), the trailing add tile, reaches this check.
        if (position >= items.size())
            return ADD_VIEW_TYPE;

        return PHOTO_VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder pHolder = (PhotoViewHolder) holder;
            PhotoItem item = items.get(position);
            pHolder.bindPhoto(item.path, item.state);
            // Set before the state switch because showSending hides the remove button again for an
            // item that is sending.
            if (editable) {
                pHolder.removeImageView.setVisibility(View.VISIBLE);
            } else {
                pHolder.removeImageView.setVisibility(View.GONE);
            }

            switch (item.state) {

                case TYPE_PHOTO:
                    pHolder.showSendFailed();
                    break;
                case TYPE_ADD:
                    pHolder.showSending();
                    break;
                default:
                    pHolder.resetState();
                    break;
            }
        } else if (holder instanceof AddPhotoViewHolder) {
            if (position == 0)
                ((AddPhotoViewHolder) holder).addImageView.setImageResource(R.drawable.ic_question_page_photo_add);
            else
                ((AddPhotoViewHolder) holder).addImageView.setImageResource(R.drawable.ic_question_page_photo_add);

            // Example: with maxPhotoCount 9, nine items hide the add tile and eight items show it.
            if (editable) {
                ((AddPhotoViewHolder) holder).itemView.setVisibility((items == null ? 0 : items.size()) >= maxPhotoCount ? View.GONE : View.VISIBLE);
            } else {
                ((AddPhotoViewHolder) holder).itemView.setVisibility(View.GONE);
            }
        }

    }

    private class AddPhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView addImageView;
        public AddPhotoViewHolder(View view) {
            super(view);
            addImageView = (ImageView) view.findViewById(R.id.takePhotoImageView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onAddClicked();
                    }
                }
            });
        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView photoView;
        private FrameLayout resendContainer;
        private ProgressWheel sendProgress;
        private ImageView sendErrorView;
        private ImageView removeImageView;
        /**
         * One listener serves the three tappable views, told apart by view id; the position comes
         * from getAdapterPosition at tap time, so it follows moves made after binding.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                switch (v.getId()) {
                    case R.id.photoImageView:
                        if (listener != null)
                            listener.onPhotoClicked(position);
                        break;

                    case R.id.removeImageView:
                        if (listener != null)
                            listener.onRemoveClicked(position);
                        break;

                    case R.id.resendContainer:
                        if (listener != null)
                            listener.onResendClicked(position);

                        break;
                }
            }
        };

        public PhotoViewHolder(View view) {
            super(view);

            removeImageView = (ImageView) view.findViewById(R.id.removeImageView);
            photoView = (SimpleDraweeView) view.findViewById(R.id.photoImageView);

            resendContainer = (FrameLayout) view.findViewById(R.id.resendContainer);
            sendProgress = (ProgressWheel) view.findViewById(R.id.msgSendProgressWheel);
            sendErrorView = (ImageView) view.findViewById(R.id.msgSendError);

            photoView.setOnClickListener(clickListener);
            removeImageView.setOnClickListener(clickListener);

            resendContainer.setOnClickListener(clickListener);

            // Overlays start hidden; onBindViewHolder then applies the item's state.
            resendContainer.setVisibility(View.GONE);
            sendProgress.setVisibility(View.GONE);
            sendErrorView.setVisibility(View.GONE);
        }

        public void resetState() {
            resendContainer.setVisibility(View.GONE);
            sendErrorView.setVisibility(View.GONE);
            sendProgress.setVisibility(View.GONE);
            // When not editable the remove button was already set GONE in onBindViewHolder, so
            // only the editable case needs restoring here.
            if (editable)
                removeImageView.setVisibility(View.VISIBLE);
        }

        public void bindPhoto(final String path, final int state) {
            Uri uri;
            // An empty path or a missing view returns before any request, so the drawee keeps
            // whatever it showed before.
            if (TextUtils.isEmpty(path) || photoView == null)
                return;

            File file = new File(path);
            // Lookup order: an existing local file, then, with the cache enabled, the package file
            // from CacheHolder, then the cached URL for the path; without the cache the path
            // itself is parsed as a URI.
            if (file.exists()) {
                uri = Uri.fromFile(file);
            } else {
                if (cacheEnabled) {
                    File cachedFile = CacheHolder.getPackageFile(path);
                    if (cachedFile != null && cachedFile.exists()) {
                        uri = Uri.fromFile(cachedFile);
                    } else {
                        uri = Uri.parse(CacheHolder.getCache().getCachedUrl(path));
                    }
                } else {
                    uri = Uri.parse(path);
                }
            }

            // Decoding is capped by a 64 by 64 resize hint, and EXIF rotation is applied.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(64, 64))
                    .setAutoRotateEnabled(true)
                    .build();


            // This local variable shadows the adapter's listener field, which is why the callback
            // names PhotoUploadAdapter.this.listener explicitly.
            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                    // Null info means no image was set, so nothing is reported.
                    if (imageInfo == null) {
                        return;
                    }
                    if (state == PhotoUploadAdapter.TYPE_PLACEHOLDER && PhotoUploadAdapter.this.listener != null) {
                        PhotoUploadAdapter.this.listener.onPhotoLoaded(path);
                    }
                }
            };


            // A new hierarchy is built on every bind, giving center-crop scaling and a fallback
            // drawable when loading fails.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    .setFailureImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail))
                    .build();

            photoView.setHierarchy(hierarchy);
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener)
                    .setImageRequest(request)
                    .build();

            photoView.setController(controller);

        }

        public void showSendFailed() {
            resendContainer.setVisibility(View.VISIBLE);
            sendErrorView.setVisibility(View.VISIBLE);
            sendProgress.setVisibility(View.GONE);
            if (editable)
                removeImageView.setVisibility(View.VISIBLE);
            // Enabled only here, so a tap on the resend area reaches onResendClicked only in the
            // failed state; showSending disables it.
            resendContainer.setEnabled(true);
        }

        public void showSending() {
            resendContainer.setVisibility(View.VISIBLE);
            sendProgress.setVisibility(View.VISIBLE);
            sendErrorView.setVisibility(View.GONE);
            resendContainer.setEnabled(false);
            // Hidden even in editable mode, so an item cannot be removed while it is sending.
            removeImageView.setVisibility(View.GONE);
        }

    }
}
