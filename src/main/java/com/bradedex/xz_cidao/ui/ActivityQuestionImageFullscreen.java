/*
 * Shows the images listed in the static imagePaths field as a full-screen, swipeable pager of
 * zoomable Fresco views, starting at the position passed in the launch intent, and lets the user
 * delete or save the current image. Page views are created only when the adapter's recycle list is
 * empty and are reused after that. A path that exists on disk is loaded as a file; otherwise it is
 * resolved through CacheHolder or parsed as a URI. Tapping a page toggles the toolbar, page
 * indicator and save button, and a delayed handler message hides them three seconds after they
 * appear. Saving decodes a local file into MediaStore, downloading it first through ImageLoadTask
 * when no file exists at the path.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.ui.widget.zoomable.ZoomableDraweeView;
import analytics.CacheHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class ActivityQuestionImageFullscreen extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared static input that callers must fill before starting this activity; onCreate finishes
     * at once when it is null or empty. Deletions remove entries from this same list object, so
     * any other holder of the reference sees them.
     */
    public static ArrayList<String> imagePaths;
    /**
     * Only touched by deleteCurrentImage, which removes the same index here as in imagePaths when
     * this list is non-null, so the two lists stay index-aligned.
     */
    public static ArrayList<Bitmap> cachedBitmaps;

    protected ViewPager pager;
    protected ImagePagerAdapter pagerAdapter;
    protected TextView indicator;
    protected ImageView deleteButton;
    protected ImageView saveButton;

    /**
     * Index into imagePaths of the page on screen; it comes from the intent, is updated by the
     * page listener, and is read by delete, save and the indicator.
     */
    protected int currentPosition = 0;
    /**
     * Not reassigned in this class, so the pager gets the dark background colour.
     */
    private boolean darkBackground = true;
    public boolean canModify = true;
    public boolean cacheEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_image_fullscreen);
        // Defaults when an extra is absent: start at page 0, allow modification, and load remote
        // images directly without the cache.
        currentPosition = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", 0);
        canModify = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", true);
        cacheEnabled = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", false);

        // The return keeps initViews from running, since the indicator and adapter index into
        // imagePaths.
        if (imagePaths == null || imagePaths.size() < 1) {
            finish();
            return;
        }

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete menu is inflated only when modification is allowed.
        if (canModify) {
            getMenuInflater().inflate(R.menu.image_fullscreen_preview_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void initViews() {
        pager = (ViewPager) findViewById(R.id.ppt_preview_ViewPager);
        indicator = (TextView) findViewById(R.id.ppt_indicator);
        deleteButton = (ImageView) findViewById(R.id.delete_btn);
        saveButton = (ImageView) findViewById(R.id.save_btn);

        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        Toolbar toolbarActionBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbarActionBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("图片浏览");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Starts the first automatic hide of the controls three seconds after the screen opens.
        handler.sendEmptyMessageDelayed(CONTROL_DELAY, 3000L);

        if (darkBackground) {
            pager.setBackgroundColor(getResources().getColor(R.color.wide_ppt_dark_background));
        } else {
            pager.setBackgroundColor(getResources().getColor(R.color.white));
        }

        pagerAdapter = new ImagePagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateIndicator();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Jumps to the requested page without a scroll animation. onPageSelected does not fire
        // when the target equals the pager's current page, for example page 0, so the indicator is
        // also set directly below.
        pager.setCurrentItem(currentPosition, false);

        updateIndicator();
    }

    /**
     * Each page is one screen-sized ZoomableDraweeView. Views that destroyItem removes are kept in
     * recycledViews and handed out before any new view is built.
     */
    class ImagePagerAdapter extends PagerAdapter {

        private LinkedList<ZoomableDraweeView> recycledViews;

        private Context context;

        private int itemWidth;
        private int itemHeight;

        public ImagePagerAdapter(Context context) {
            this.context = context;
            // Screen size is read once here, so every page keeps these dimensions for the
            // adapter's lifetime.
            itemWidth = AppUtils.getScreenWidth(ActivityQuestionImageFullscreen.this);
            itemHeight = AppUtils.getScreenHeight(ActivityQuestionImageFullscreen.this);
            recycledViews = new LinkedList<ZoomableDraweeView>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem can return null when it builds no view, so there may be nothing to
            // remove.
            if (object==null) {
                return;
            }
            // Finds the page by identity among the container's children. The cast relies on the
            // container holding only the ZoomableDraweeViews this adapter adds.
            int count = container.getChildCount();
            for (int i = 0; i < count; i += 1) {
                ZoomableDraweeView child = (ZoomableDraweeView) container.getChildAt(i);
                if (child == object) {
                    container.removeView(child);
                    recycledViews.add(child);
                    return;
                }
            }
        }

        @Override
        public int getCount() {
            // Reads the shared list live, so a deletion followed by notifyDataSetChanged shrinks
            // the pager.
            return imagePaths != null ? imagePaths.size() : 0;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            ZoomableDraweeView draweeView = null;
            // A new view is built only when nothing is recycled and the position is in range. A
            // recycled view keeps its hierarchy and touch listener; only its controller is
            // replaced below.
            if (recycledViews.size() == 0) {
                if (position < imagePaths.size()) {
                    draweeView = new ZoomableDraweeView(this.context);
                    draweeView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
                    draweeView.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .build());
                    draweeView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Toggles the controls when a touch ends. Returning false lets the
                            // zoomable view still handle the same events for pinch, pan and
                            // tap-to-retry.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                toggleControls();
                            }
                            return false;
                        }
                    });
                }
            } else {
                draweeView = recycledViews.removeFirst();
            }

            if (draweeView != null) {
                final String imagePath = imagePaths.get(position);
                Uri imageUri;
                File exist_file = new File(imagePath);
                if (exist_file.exists()) {
                    imageUri = Uri.fromFile(exist_file);
                } else {
                    if (cacheEnabled) {
                        File local_file = CacheHolder.getPackageFile(imagePath);
                        if (local_file != null && local_file.exists()) {
                            imageUri = Uri.fromFile(local_file);
                        } else {
                            imageUri = Uri.parse(CacheHolder.getCache().getCachedUrl(imagePath));
                        }
                    } else {
                        imageUri = Uri.parse(imagePath);
                    }
                }

                // Tap-to-retry lets a failed load be started again by tapping the page.
                draweeView.setController(Fresco.newDraweeControllerBuilder()
                        .setUri(imageUri)
                        .setTapToRetryEnabled(true)
                        .build());

                container.addView(draweeView);
            }

            return draweeView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, which a
            // deletion needs because it shifts the indices of later images.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    protected final static int CONTROL_DELAY = 2;
    /**
     * Created without a looper argument, so it binds to the looper of the thread that builds the
     * activity. Any message only hides the action bar, indicator and save button; it never shows
     * them.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            if (indicator.getVisibility() == View.VISIBLE) {
                indicator.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * The action bar and the indicator are each toggled on their own current visibility. Showing
     * either one clears any pending hide message before queuing a new one, so only one hide is
     * ever pending and the three seconds restart from this tap.
     */
    private void toggleControls() {
        if (getSupportActionBar() != null) {
            if (getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();

                handler.removeMessages(CONTROL_DELAY);
                handler.sendEmptyMessageDelayed(CONTROL_DELAY, 3000L);
            }
        }
        if (indicator.getVisibility() == View.VISIBLE) {
            saveButton.setVisibility(View.INVISIBLE);
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);

            handler.removeMessages(CONTROL_DELAY);
            handler.sendEmptyMessageDelayed(CONTROL_DELAY, 3000L);
        }
    }

    /**
     * Returns the MediaStore DATA column for a content URI. The result is null for a null URI, a
     * null cursor, or any row count other than one. getColumnIndexOrThrow throws when the column
     * is absent, and the finally block closes the cursor on every path.
     */
    private String getPathFromUri(final Uri uri) {

        if (null == uri) return null;

        final Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        if (null == cursor) return null;

        try {
            if (cursor.getCount() !=1 || !cursor.moveToFirst()) {
                return null;
            } else {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }

        } finally {
            cursor.close();
        }
    }

    /**
     * Removes the image at currentPosition and leaves the index unchanged, so the pager then shows
     * whichever image moved into that slot. With 3 images at index 1, deleting leaves 2, and the
     * indicator reads 2/2.
     */
    private void deleteCurrentImage() {
        if (cachedBitmaps != null) {
            cachedBitmaps.remove(currentPosition);
        }
        imagePaths.remove(currentPosition);
        // finish does not return, so the indicator update and adapter refresh below still run.
        if (imagePaths.size() == 0) {
            finish();
        }
        updateIndicator();
        pagerAdapter.notifyDataSetChanged();
    }

    private void saveImageToGallery(final String imagePath) {

        // A sample size of 1 decodes the file at full resolution.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap bm = BitmapFactory.decodeFile(imagePath, options);

        // insertImage writes the bitmap as a new MediaStore image with an empty title and
        // description, and returns the new row's content URI as a string, or null on failure.
        final String path = MediaStore.Images.Media.insertImage(
                getContentResolver(),
                bm,
                "",
                ""
        );

        if(TextUtils.isEmpty(path)){
            AppUtils.showLongToast("图片保存失败");
            return;
        }

        // Resolves the new content URI back to a file path so the media scanner can be told about
        // that file.
        notifyMediaScanned(getPathFromUri(Uri.parse(path)));
    }

    private void notifyMediaScanned(final String filePath) {
        // When the path cannot be resolved, neither the scan broadcast nor the success toast
        // happens.
        if(TextUtils.isEmpty(filePath)) return;

        final Uri contentUri = Uri.fromFile(new File(filePath));
        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
        AppUtils.showLongToast("保存成功");
    }

    private void updateIndicator() {
        // The display is 1-based: position 0 of 5 images shows 1/5.
        String text = String.format("%d/%d", (currentPosition + 1), imagePaths.size());
        indicator.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                // Saving runs only inside the permission-granted callback. A path that exists
                // locally is saved directly; anything else is downloaded first.
                PermissionUtils.requestStoragePermission(ActivityQuestionImageFullscreen.this, false, new PermissionUtils.PermissionCallback() {

                    @Override
                    public void onGranted() {
                        final String imagePath = imagePaths.get(currentPosition);
                        final File imageFile = new File(imagePath);
                        if(imageFile.exists()) {
                            saveImageToGallery(imagePath);
                        } else {
                            new ImageLoadTask("获取数据中...").execute(imagePath);
                        }
                    }
                });

                break;
            case R.id.delete_btn:
                deleteCurrentImage();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // The break passes the deleted-item event on to the superclass as well.
            case R.id.action_delete_image:
                deleteCurrentImage();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads the URL in params[0] to the path AppUtils.getFilePath gives, on a background
     * thread. Back on the main thread it saves that file to the gallery and then deletes the
     * download, showing a non-cancelable progress dialog meanwhile.
     */
    public class ImageLoadTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog;

        private String sourceUrl = "";
        private String savedPath = "";

        public ImageLoadTask(String title) {

            progressDialog = new ProgressDialog(ActivityQuestionImageFullscreen.this);
            progressDialog.setMessage(title);
            progressDialog.setCancelable(false);

        }

        @Override
        protected void onPreExecute() {

            // The dialog is shown only while CiDaoApplication reports an activity of this type as
            // current.
            if(progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityQuestionImageFullscreen)
                progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Only the first argument is used.
            sourceUrl = params[0];

            // download interface
            savedPath = AppUtils.getFilePath(sourceUrl);
            return FileDownloader.download(sourceUrl, savedPath);
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // The dialog is dismissed before either outcome is handled.
            AppUtils.dismissDialogSafely(progressDialog);

            // The gallery entry is written from the decoded bitmap, so the downloaded file is
            // deleted once insertion has been attempted.
            if(success) {
                saveImageToGallery(savedPath);
                AppUtils.deleteFileIfExists(new File(savedPath));
            } else {
                DialogUtils.showMessage("通信错误，请稍候重试", "", true, ActivityQuestionImageFullscreen.this);
            }
        }
    }
}
