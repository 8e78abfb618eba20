/*
 * Static helpers that encode text as a square QR bitmap, frame it on a rounded background, copy a
 * view into a bitmap, save bitmaps into the system image store, and show dialogs offering to save
 * an image. createDefaultQrCode chains createQrCode into addRoundBorder. Saving runs
 * saveImageToAlbum, which inserts the image, then scanMediaFile, which resolves the returned
 * content URI to a file path through getImagePathFromUri and broadcasts a media scan.
 * showSaveQrDialog saves a bundled resource. showQrDialog shows a remote image and hands its
 * buttons to SaveDialogCallback, which reaches saveRemoteImage after storage permission is
 * granted. No state is kept between calls.
 */
package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.bradedex.xz_cidao.R;

import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;

public class QrCodeUtils {

    /**
     * 传入位图，返回带有圆角的位图
     *
     * @param bitmap     原图
     * @param horizontal 水平方向比原图加宽度，在原图左右各加多少
     * @param vertical   垂直方向上比原图加宽度，在原图上下各加多少
     * @param background 背景色
     * @return 新位图
     */
    public static Bitmap addRoundBorder(Bitmap bitmap, int horizontal, int vertical, int background) {
        // A null input gives null, so createDefaultQrCode passes a failed encode straight through.
        if (bitmap == null) return null;
        int bitmap_width = bitmap.getWidth();
        int bitmap_height = bitmap.getHeight();

        // Example: a 400-pixel bitmap with horizontal 10 gives a new width of 400 + 2 × 10 = 420.
        int new_width = bitmap_width + (horizontal * 2);
        int new_height = bitmap_height + (vertical * 2);

        //创建背景
        Bitmap new_bitmap = Bitmap.createBitmap(new_width, new_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(new_bitmap);
        // The area outside the rounded rectangle stays white, so the corners show white around the
        // background colour.
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setColor(background);

        RectF rectF = new RectF(0, 0, new_width, new_height);
        // The corner radius is a fixed 10 pixels, whatever the output size.
        int roundPx = 10;
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // Example: (420 − 400 − 20) / 2 + 10 = 10, so the original is drawn at an offset equal to
        // the added margin on each side.
        float left = (new_width - bitmap_width - (horizontal * 2)) / 2.0f + horizontal;
        float top = (new_height - bitmap_height - (vertical * 2)) / 2.0f + vertical;
        canvas.drawBitmap(bitmap, left, top, null);
        canvas.save();
        canvas.restore();
        return new_bitmap;
    }

    /**
     * 传入字符串，返回指定宽度的二维码Bitmap
     *
     * @param QrString 二维码字符串
     * @param size     二维码大小
     * @return 二维码Bitmap
     */
    public static Bitmap createQrCode(String QrString, int size) {
        Bitmap bitmap;
        try {
            // The hints set UTF-8 for the encoded text, no quiet-zone margin, and error correction
            // level M.
            Hashtable<EncodeHintType, Object> hintType = new Hashtable<EncodeHintType, Object>();
            hintType.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hintType.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
            hintType.put(EncodeHintType.MARGIN, 0);
            hintType.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            BitMatrix encode = new QRCodeWriter().encode(QrString, BarcodeFormat.QR_CODE, size, size, hintType);

            //二维码点阵中"1"（黑色）所在位置的像素赋值
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (encode.get(x, y)) {
                        pixels[y * size + x] = 0xff000000;
                    } else pixels[y * size + x] = 0xffffffff;
                }
            }
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        } catch (WriterException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * 获取指定Uri相册中文件路径
     *
     * @param activity Activity
     * @param uri      文件Uri
     * @return 文件路径
     */
    public static String getImagePathFromUri(Activity activity, Uri uri) {
        if (uri == null) return null;
        String img_path = null;
        ContentResolver resolver = activity.getContentResolver();
        // The null projection returns every column, including the DATA column read below.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null) return null;
        try {
            // A path is read only when the query matches exactly one row; zero or several rows
            // give null.
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws when the DATA column is absent, and the finally
                    // block still closes the cursor.
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    img_path = cursor.getString(column_index);
                }
            }
        } finally {
            cursor.close();
        }
        return img_path;
    }

    /**
     * 创建应用默认二维码图片
     *
     * @param QrString 待编码字符串
     * @return Bitmap
     */
    public static Bitmap createDefaultQrCode(String QrString) {
        // The fixed size of 400 plus a 10-pixel border on each side gives a 420 × 420 result.
        int size = 400;
        Bitmap bitmap = createQrCode(QrString, size);
        //在二维码周边添加圆角背景颜色
        return QrCodeUtils.addRoundBorder(bitmap, 10, 10, -0xb48148);
    }

    /**
     * 截取一个 View 的视图图像
     *
     * @param view 待截屏的视图
     * @return 返回该视图的 Bitmap 图像
     */
    public static Bitmap captureView(View view) {

        // Focus and pressed state are cleared before drawing so neither appears in the capture.
        view.clearFocus();
        view.setPressed(false);

        // 能画缓存就返回false
        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = view.getDrawingCacheBackgroundColor();
        // The drawing cache is built with a transparent background while the capture runs.
        view.setDrawingCacheBackgroundColor(0);

        // An existing cache may have been built with the old non-zero background, so it is dropped
        // to force a rebuild.
        if (color != 0) {
            view.destroyDrawingCache();
        }

        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();
        // When no cache can be built, both saved settings are restored before returning null.
        if (cacheBitmap == null) {
            view.setWillNotCacheDrawing(willNotCache);
            view.setDrawingCacheBackgroundColor(color);
            return null;
        }

        // A copy is made because destroyDrawingCache below releases the cache bitmap.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        // Restore the view
        view.destroyDrawingCache();
        view.setWillNotCacheDrawing(willNotCache);
        view.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

    /**
     * 将传入的文件保存到系统内置相册
     *
     * @param activity Activity
     * @param bitmap   待保存文件
     */
    public static void saveImageToAlbum(final FragmentActivity activity, Bitmap bitmap) {
        // insertImage returns the new entry's content URI as a string, or null on failure. The
        // title is "IMG_" followed by the current date's toString.
        String imagePath = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "IMG_" + Calendar.getInstance().getTime(), "");
        if (TextUtils.isEmpty(imagePath)) {
            AppUtils.showLongToast("图片保存失败，请重试");
            return;
        }
        // The content URI string is passed on to be turned into a file path for the media scan.
        scanMediaFile(activity, imagePath);
        // The success toast goes through runOnUiThread, since this method can run on the image
        // pipeline's callback thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showLongToast("二维码已保存到系统相册，打开微信选取图片扫描即可");
            }
        });
    }

    /**
     * 保存传入Uri地址图片
     *
     * @param activity Activity
     * @param uri      文件Uri
     */
    public static void saveRemoteImage(final FragmentActivity activity, final Uri uri) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        ImageRequest request = builder
                .setProgressiveRenderingEnabled(true)
                .build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>>
                dataSource = imagePipeline.fetchDecodedImage(request, activity);

        // CallerThreadExecutor runs these callbacks on whichever thread delivers the result.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> source) {
                CloseableReference<CloseableImage> result = source.getResult();
                // A missing result ends here with no message.
                if (result == null) return;
                try {
                    CloseableImage image = result.get();
                    // Only bitmap images are saved; other kinds of decoded image are skipped
                    // silently.
                    if (image instanceof CloseableBitmap) {
                        Bitmap bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                        saveImageToAlbum(activity, bitmap);
                    }
                } finally {
                    // The reference is closed only after saveImageToAlbum returns, so the
                    // underlying bitmap stays valid while it is inserted.
                    CloseableReference.closeSafely(result);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                AppUtils.showLongToast(activity.getString(R.string.failed_to_save_qrcode));
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * 通知系统相册刷新
     *
     * @param activity Activity
     */
    public static void scanMediaFile(Activity activity, String image_path) {
        // image_path is the content URI string from insertImage; it is resolved to a file path
        // through the content resolver.
        String image_string = getImagePathFromUri(activity, Uri.parse(image_path));
        if (TextUtils.isEmpty(image_string)) {
            AppUtils.showLongToast(activity.getString(R.string.failed_to_save_qrcode));
            return;
        }
        // The scan broadcast takes a file URI built from the resolved path, not the content URI.
        Uri uri = Uri.fromFile(new File(image_string));
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        activity.sendBroadcast(intent);
    }

    /**
     * 显示二维码保存对话框
     *
     * @param activity Activity
     * @param ResId    资源图片ID
     */
    public static void showSaveQrDialog(final FragmentActivity activity, final int ResId) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The layout is inflated without a parent; the dialog attaches it as its custom view.
        View layout = inflater.inflate(R.layout.dialog_item_image_view, null, false);
        final SimpleDraweeView draweeView = (SimpleDraweeView) layout.findViewById(R.id.draweeView);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(activity.getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
                .build();
        draweeView.setHierarchy(hierarchy);
        // The bundled image is shown square, with an aspect ratio of 1.
        draweeView.setAspectRatio(1.0f);
        draweeView.setImageResource(ResId);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title("保存二维码图片到相册，使用微信扫描关注公众号")
                .titleColor(Color.parseColor("#4d4d4d"))
                .customView(layout, false)
                .positiveText("保存")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(final MaterialDialog dialog) {
                        // Only onGranted is implemented here, and the dialog is dismissed only
                        // there.
                        PermissionUtils.requestStoragePermission(activity, false, new PermissionUtils.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                dialog.dismiss();
                                // The resource is decoded at full size only when the user saves.
                                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), ResId);
                                saveImageToAlbum(activity, bitmap);
                            }
                        });
                    }
                });
        builder.cancelable(true);
        final MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * 显示二维码保存对话框
     *
     * @param activity Activity
     * @param path     图片Uri地址
     */
    public static void showQrDialog(final FragmentActivity activity, final String path) {
        // A null or empty path returns without showing a dialog.
        if (TextUtils.isEmpty(path)) return;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_item_image_view, null, false);
        final SimpleDraweeView draweeView = (SimpleDraweeView) layout.findViewById(R.id.draweeView);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(activity.getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
                .build();
        draweeView.setHierarchy(hierarchy);
        final Uri uri = Uri.parse(path);
        ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                if (imageInfo == null) return;
                // Once the final image is set, the view takes the image's own proportions; for
                // example, 600 × 400 gives 1.5.
                float aspectRatio = imageInfo.getWidth() * 1.0f / imageInfo.getHeight();
                draweeView.setAspectRatio(aspectRatio);
            }
        };
        DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(uri)
                .build();
        draweeView.setController(draweeController);

        // The positive and negative buttons are handled by SaveDialogCallback, which carries the
        // activity and the image URI.
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title("保存二维码图片到相册，使用微信扫描即可")
                .titleColor(Color.parseColor("#4d4d4d"))
                .customView(layout, false)
                .positiveText("保存")
                .negativeText("取消")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // On dismissal the URI is evicted from the pipeline cache, so the next
                        // dialog fetches the image again.
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.evictFromCache(uri);
                    }
                })
                .callback(new SaveDialogCallback(activity, uri));
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

}
