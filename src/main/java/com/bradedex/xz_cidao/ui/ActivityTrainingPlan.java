/*
 * Shows a training-plan package as one tall picture built from stacked bitmaps (package image,
 * strips of the main image, package image again) inside a scroll view, with a bottom bar for
 * consulting, a voice intro, the price and buying. onCreate reads the package list from intent
 * extras and the image and play-list names from a raw JSON resource. After layout it turns the
 * play-list pixel locations into scroll offsets. The voice intro then alternates animated scrolls
 * and audio clips, sharing isVoicePlaying, currentVoiceIndex, mediaPlayer, scrollAnimator and
 * scrollEndCallback, which stopVoice resets. Picking another package swaps the outer images and
 * the price, and a purchase event received through EventBus marks the package as bought and opens
 * the class service.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.BatchApplyInfo;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CustomCardHelper;
import com.bradedex.xz_cidao.tool.alipay.AlipayPayer;
import com.bradedex.xz_cidao.ui.widget.GifView;
import de.greenrobot.event.EventBus;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import events.AppEvents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.annotation.NonNull;

public class ActivityTrainingPlan extends AppCompatActivity
        implements View.OnClickListener {
    /**
     * Run by animateScrollTo's end listener once a scroll finishes; the anonymous implementations
     * continue the voice intro from there.
     */
    private interface ScrollEndCallback {
        void a();
    }

    /**
     * One play-list entry: a is read from "voice_name" and used as a raw resource name for
     * MediaPlayer, and b is read from "location" and later rewritten in place to a scroll offset,
     * or -1 when negative.
     */
    private static class VoiceItem {
        private String a;
        private int b;
    }

    /**
     * Length of the scroll between two consecutive clips; the first scroll of a run uses 500 ms
     * instead.
     */
    private static final long VOICE_INTERVAL_MS = 800;

    /**
     * Read by the scroll view's touch listener, by the clip completion listener and by
     * setVoicePlaying; while true, manual scrolling and pull dragging are turned off.
     */
    private boolean isVoicePlaying;
    private Toolbar toolbar;
    private SmartRefreshLayout refreshLayout;
    private NestedScrollView scrollView;
    private RecyclerView recyclerView;
    private ImageAdapter imageAdapter;
    private ImageView hiddenImageView;
    private GifView voiceIntroGifView;
    private TextView voiceIntroTextView;
    private TextView purchaseTextView;
    private ViewGroup voiceIntroViewGroup;
    private ViewGroup priceViewGroup;
    private ViewGroup wholeViewGroup;
    private ShowcaseView showcaseView;
    private ArrayList<LessonGoodManager.VideoPackage> videoPackages;
    private LessonGoodManager.VideoPackage videoPackage;
    private String smallCardTag;
    private int smallCardItemType;
    private Dialog packageDialog;
    private PackageAdapter packageAdapter;
    private ObjectAnimator scrollAnimator;
    private ScrollEndCallback scrollEndCallback;

    /**
     * Holds a single batch code, refilled by refreshPurchaseState on every resume and passed on to
     * the class service screen and the service card.
     */
    private List<String> batchTypes = new ArrayList<>();
    private boolean fromClassService = false;
    /**
     * Set after the first confirmation dialog is accepted, so later taps in the same activity
     * instance play at once; it is not stored anywhere.
     */
    private boolean voiceIntroConfirmed = false;

    /**
     * Needs packageImageName, hiddenImageName, mainImageName and voiceItems from
     * loadVoicePlayList, so onCreate must call that first.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        toolbar = findViewById(R.id.toolBar);
        toolbar.setFitsSystemWindows(true);
        toolbar.setTitle(videoPackage.goodName);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        refreshLayout = findViewById(R.id.smartLayout);
        scrollView = findViewById(R.id.scrollView);
        // Manual scrolling is blocked while the voice intro drives the scroll position
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return isVoicePlaying;
            }
        });
        recyclerView = findViewById(R.id.recyclerView);

        // Vertical scrolling is turned off and auto-measure is on, so the RecyclerView lays out
        // every bitmap at full height and the outer NestedScrollView scrolls the whole stack as
        // one.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the same list object as the bitmaps field, so later clear, add and set
        // calls on that field reach the adapter after notifyDataSetChanged.
        imageAdapter = new ImageAdapter(bitmaps);
        recyclerView.setAdapter(imageAdapter);

        hiddenImageView = findViewById(R.id.hiddenImageView);
        hiddenImageView.setImageBitmap(decodeSingleBitmap(hiddenImageName));

        ViewGroup consultViewGroup = findViewById(R.id.consultViewGroup);
        voiceIntroViewGroup = findViewById(R.id.voiceIntroViewGroup);
        priceViewGroup = findViewById(R.id.priceViewGroup);
        ViewGroup buyViewGroup = findViewById(R.id.buyViewGroup);
        purchaseTextView = findViewById(R.id.purchaseTextView_goodPackagesSaleGroup);

        voiceIntroTextView = findViewById(R.id.voiceIntroTextView);
        voiceIntroGifView = findViewById(R.id.voiceIntroGifView);
        consultViewGroup.setOnClickListener(this);
        voiceIntroViewGroup.setOnClickListener(this);
        priceViewGroup.setOnClickListener(this);
        buyViewGroup.setOnClickListener(this);

        wholeViewGroup = findViewById(R.id.wholeViewGroup);

        updatePrice(videoPackage.oldPrice, videoPackage.latestPrice);

        View selectPackageArrowIcon = findViewById(R.id.goodPackageArrowIcon);
        // The arrow is shown only when there is more than one package to switch to, matching the
        // check in onClick.
        if (videoPackages != null && videoPackages.size() > 1) {
            selectPackageArrowIcon.setVisibility(View.VISIBLE);
        } else {
            selectPackageArrowIcon.setVisibility(View.GONE);
        }

        ViewGroup whole = (ViewGroup) findViewById(android.R.id.content);
        whole.setBackgroundColor(0xFF2A285E);

        classPlanMessageTextView = findViewById(R.id.classPlanMessageTextView);

        refreshImages();
        // Posted so that refreshLayout has a measured height, which getScreenImageWidth needs to
        // fit the image to the visible area.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                int width = getScreenImageWidth();
                applyImageWidth(width);

                // Convert play list locations from image pixels to scroll offsets,
                // shifted by the package image shown on top
                int packageImageId = AppUtils.getRawResourceId(packageImageName);
                BitmapFactory.Options options = decodeImageBounds(packageImageId);
                int introOffset = options.outHeight;
                double scale = (double) getScreenImageWidth() / options.outWidth;
                // If the JSON had no play list, voiceItems stays null and no offsets are built.
                if (voiceItems == null) {
                    return;
                }
                for (VoiceItem item : voiceItems) {
                    int location = item.b;
                    // A negative location becomes -1, which animateScrollTo treats as the bottom
                    // of the content.
                    item.b = location >= 0 ? (int) ((location + introOffset) * scale) : -1;
                }
            }
        });

        // The flag is saved before the hint is shown, so the hint appears on the first visit only,
        // even if the screen is left at once.
        if (!AppPreferences.hasHint("hint_first_play_training_plan_voice_intro")) {
            AppPreferences.setHint(true, "hint_first_play_training_plan_voice_intro");
            showVoiceIntroHint();
        }
    }

    /**
     * Fits the package image into the refresh layout's height without ever going wider than the
     * screen or the image. Example: screen 1080 wide, image 750x1334, layout 1200 high: 1200 <
     * 1334, so 750 * 1200 / 1334 = 674.6, cast to 674, plus 1 gives 675. With a layout 1500 high
     * it returns min(1080, 750) = 750.
     */
    private int getScreenImageWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int packageImageId = AppUtils.getRawResourceId(packageImageName);
        BitmapFactory.Options options = decodeImageBounds(packageImageId);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int screenHeight = refreshLayout.getHeight();
        if (screenHeight >= imageHeight) {
            return Math.min(screenWidth, imageWidth);
        }
        return Math.min(screenWidth, (int) (imageWidth * ((double) screenHeight / imageHeight)) + 1);
    }

    /**
     * Each update is posted to its own view so the new width is applied after any pending layout
     * pass, and the recycler and hidden image end up the same width.
     */
    private void applyImageWidth(final int width) {
        View[] viewsToUpdate = new View[] { recyclerView, hiddenImageView };
        for (final View target : viewsToUpdate) {
            target.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = target.getLayoutParams();
                    lp.width = width;
                    target.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * Only reads the image size; with inJustDecodeBounds no pixels are decoded and outWidth and
     * outHeight carry the result.
     */
    private BitmapFactory.Options decodeImageBounds(@DrawableRes int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        return options;
    }

    /**
     * Decodes the whole image as one region after a bounds-only pass, using RGB_565 (two bytes per
     * pixel instead of four). Returns null for an empty name or when reading throws IOException,
     * so callers must check for null.
     */
    private Bitmap decodeSingleBitmap(String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }
        InputStream is = null;
        try {
            is = getResources().openRawResource(AppUtils.getRawResourceId(imageName));
            BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
            tmpOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, tmpOptions);
            final int width = tmpOptions.outWidth;
            int height = tmpOptions.outHeight;
            // The bounds pass has consumed the stream, so it is rewound before the region decoder
            // reads it again.
            is.reset();
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Rect rect = new Rect(0, 0, width, height);
            Bitmap bitmap = decoder.decodeRegion(rect, options);
            decoder.recycle();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // Decodes a tall image as strips of at most 3000 pixels in height
    private List<Bitmap> decodeTiledBitmaps(String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return new ArrayList<>();
        }
        List<Bitmap> bitmaps = new ArrayList<>();
        InputStream is = null;
        try {
            is = getResources().openRawResource(AppUtils.getRawResourceId(imageName));
            BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
            tmpOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, tmpOptions);
            final int width = tmpOptions.outWidth;
            int height = tmpOptions.outHeight;
            is.reset();
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            int maxH = 3000;
            // Example: height 7500 gives count 2 and residual 1500, so strips cover 0-3000,
            // 3000-6000 and 6000-7500; height 6000 gives exactly two strips; height 2000 gives
            // count 0 and one strip.
            int count = height / maxH;
            int residual = height % maxH;
            if (count == 0) {
                Rect rect = new Rect(0, 0, width, height);
                bitmaps.add(decoder.decodeRegion(rect, options));
            } else {
                // One Rect is reused and reset for each strip.
                Rect rect = new Rect();
                for (int i = 0; i < count; ++i) {
                    rect.set(0, i * maxH, width, (i + 1) * maxH);
                    bitmaps.add(decoder.decodeRegion(rect, options));
                }
                if (residual > 0) {
                    rect.set(0, count * maxH, width, height);
                    bitmaps.add(decoder.decodeRegion(rect, options));
                }
            }
            decoder.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmaps;
    }

    /**
     * Hides the first-visit hint if it is up and drops the reference so a second call does
     * nothing.
     */
    private void dismissShowcase() {
        if (showcaseView != null) {
            showcaseView.hide();
            showcaseView = null;
        }
    }

    /**
     * Stops any playing intro first; a package the user already owns goes straight to the class
     * service instead of the pay dialog.
     */
    private void onBuyClick() {
        stopVoice();
        if (SyncManagerHolder.getInstance().hasGoodId(videoPackage.goodId)) {
            openClassService();
        } else {
            LessonGoodManager.showPayDialog(videoPackage);
        }
    }

    /**
     * Returns without doing anything when card is null; otherwise passes the card's info, tag and
     * last valid day on as extras.
     */
    private void openClassIntro(BatchApplyInfo card) {
        if (card == null) {
            return;
        }
        Intent intent = new Intent(this, ActivityClassIntro.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", card.infoData);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", card.cardTag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", card.lastValidDay);
        startActivity(intent);
    }

    private void onConsultClick() {
        if (isVoicePlaying) {
            stopVoice();
        }
        LessonGoodManager.openAlipayPage();
    }

    /**
     * When this screen was opened from the class service page, it returns result code 10 with the
     * verify info and closes instead of opening a new class service screen on top.
     */
    private void openClassService() {
        if (fromClassService) {
            Intent intent = new Intent();
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO",
                    SyncManagerHolder.getInstance().getClassServiceVerifyInfo());
            setResult(10, intent);
            finish();
        } else {
            // The batch types go across as a String array, sized from the list so toArray fills it
            // in place.
            String[] types = new String[batchTypes.size()];
            types = batchTypes.toArray(types);

            Intent intent = new Intent(this, ActivityClassService.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_TYPE_LIST", types);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_SERVICE_VERIFY_INFO",
                    SyncManagerHolder.getInstance().getClassServiceVerifyInfo());
            startActivity(intent);
        }
    }

    /**
     * Acts as a toggle: while playing it stops, otherwise it either asks for confirmation once or
     * starts playback from currentVoiceIndex, which resumes where a stop left off.
     */
    private void onVoiceIntroClick() {
        dismissShowcase();
        if (!isVoicePlaying) {
            if (!voiceIntroConfirmed) {
                new MaterialDialog.Builder(this)
                        .title("现在播放语音讲解")
                        .positiveText("开始讲解")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                                voiceIntroConfirmed = true;
                                // Calls itself again now that the flag is set, so this time it
                                // takes the branch that calls playCurrentVoice.
                                onVoiceIntroClick();
                            }
                        })
                        .canceledOnTouchOutside(true)
                        .show();
            } else {
                playCurrentVoice();
            }
        } else {
            stopVoice();
        }
    }

    /**
     * Points a showcase overlay at the voice intro button; its button is hidden, so the overlay
     * goes away through dismissShowcase when the voice intro is tapped.
     */
    private void showVoiceIntroHint() {
        showcaseView = new ShowcaseView.Builder(this)
                .withNewStyleShowcase()
                .setTarget(new ViewTarget(voiceIntroViewGroup))
                .setStyle(R.style.CustomShowcaseTheme2)
                .setContentTitle("点击播放语音讲解")
                .build();
        showcaseView.hideButton();
        showcaseView.show();
    }

    private TextView classPlanMessageTextView;

    /**
     * packageImageName is this prefix plus the current package's image field, rebuilt whenever the
     * package changes.
     */
    private String packageImagePrefix;
    private String packageImageName;
    private String mainImageName;
    private String hiddenImageName;

    private List<VoiceItem> voiceItems;
    /**
     * Shared with imageAdapter; after refreshImages it holds the package bitmap first and last
     * with the main strips in between.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();

    /**
     * Survives stopVoice, so a stopped intro resumes at the same clip; it goes back to 0 only when
     * the last clip ends or the package changes.
     */
    private int currentVoiceIndex;

    /**
     * Resets the playback state and then reads the image names and play list from the JSON. If
     * "images" is missing it returns before the names are set; if "play_list" is missing,
     * voiceItems stays null. Locations are stored as raw image pixels here and become scroll
     * offsets in initViews.
     */
    private void loadVoicePlayList(String imageName) {
        isVoicePlaying = false;
        currentVoiceIndex = 0;
        mediaPlayer = null;
        try {
            String jsonText = AppUtils.readRawResource(R.raw.video_package_training_plan);
            JSONObject jsonObject = new JSONObject(jsonText);
            JSONObject images = jsonObject.optJSONObject("images");
            if (images == null) {
                return;
            }
            mainImageName = images.optString("main", "");
            packageImagePrefix = images.optString("package", "");
            packageImageName = packageImagePrefix + imageName;
            hiddenImageName = images.optString("hidden", "");

            JSONArray arr = jsonObject.optJSONArray("play_list");
            if (arr == null) {
                return;
            }
            List<VoiceItem> items = new LinkedList<>();
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject item = arr.getJSONObject(i);
                VoiceItem voiceItem = new VoiceItem();
                voiceItem.a = item.optString("voice_name", "");
                // optInt gives 0 when "location" is absent, which later maps to the top of the
                // main image.
                voiceItem.b = item.optInt("location");
                items.add(voiceItem);
            }
            voiceItems = items;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The package image is shown both above and below the main images
    private void refreshImages() {
        bitmaps.clear();
        Bitmap packageBitmap = decodeSingleBitmap(packageImageName);
        if (packageBitmap != null) {
            bitmaps.add(packageBitmap);
        }
        List<Bitmap> mainBitmaps = decodeTiledBitmaps(mainImageName);
        bitmaps.addAll(mainBitmaps);
        if (packageBitmap != null) {
            bitmaps.add(packageBitmap);
        }
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * hasPackageImage must be read before packageImageName is overwritten, because it tells
     * whether the list already has package slots to replace.
     */
    private void onPackageChanged() {
        currentVoiceIndex = 0;
        stopVoice();

        boolean hasPackageImage = !TextUtils.isEmpty(packageImageName);
        toolbar.setTitle(videoPackage.goodName);
        packageImageName = packageImagePrefix + videoPackage.image;
        updatePrice(videoPackage.oldPrice, videoPackage.latestPrice);

        Bitmap packageBitmap = decodeSingleBitmap(packageImageName);
        if (packageBitmap != null) {
            // With package slots in place (more than two entries), the first and last entries are
            // swapped out; otherwise the bitmap is inserted at both ends so the list keeps the
            // package, strips, package layout.
            if (hasPackageImage && bitmaps.size() > 2) {
                bitmaps.set(0, packageBitmap);
                bitmaps.set(bitmaps.size() - 1, packageBitmap);
            } else {
                bitmaps.add(0, packageBitmap);
                bitmaps.add(packageBitmap);
            }
            imageAdapter.notifyDataSetChanged();
        }

        String goodName = videoPackage.goodName;
        // Example: a name ending in "培养计划" has that suffix cut off, so only the leading part shows
        // in the toast.
        if (goodName.endsWith("培养计划")) {
            goodName = goodName.substring(0, goodName.length() - "培养计划".length());
        }
        AppUtils.showCenteredToast(String.format("培养模式不变，目标变为%s。", goodName));
    }

    private MediaPlayer mediaPlayer;

    // Scrolls to the current item first, then plays its voice and moves on to the next one
    private void playCurrentVoice() {
        if (!isVoicePlaying) {
            animateScrollTo(voiceItems.get(currentVoiceIndex).b,
                    new ScrollEndCallback() {
                        @Override
                        public void a() {
                            setVoicePlaying(true);
                            playCurrentVoice();
                        }
                    }, 500);
        } else {
            // The previous clip's player is released before a new one is created, so only one
            // player is held at a time.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(this,
                    AppUtils.getRawResourceId(voiceItems.get(currentVoiceIndex).a));
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Guards against a completion that arrives after stopVoice has already ended
                    // playback.
                    if (!isVoicePlaying) {
                        return;
                    }
                    currentVoiceIndex++;
                    // After the last clip the index goes back to 0 before stopVoice, so the button
                    // label shows the start text again instead of the resume text.
                    if (currentVoiceIndex >= voiceItems.size()) {
                        currentVoiceIndex = 0;
                        stopVoice();
                    } else {
                        VoiceItem voiceItem = voiceItems.get(currentVoiceIndex);
                        animateScrollTo(voiceItem.b, new ScrollEndCallback() {
                            @Override
                            public void a() {
                                playCurrentVoice();
                            }
                        }, VOICE_INTERVAL_MS);
                    }
                }
            });
        }
    }

    /**
     * Called on pause, destroy, buying, consulting, opening the package selector and package
     * changes.
     */
    private void stopVoice() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The callback is cleared before the animator is cancelled because cancel also fires
        // onAnimationEnd, and without this a cancelled scroll would start the next clip.
        scrollEndCallback = null;
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
        setVoicePlaying(false);
    }

    /**
     * Compares by reference, so choosing the package already shown does nothing.
     */
    private void selectPackage(int packageIndex) {
        if (videoPackage != videoPackages.get(packageIndex)) {
            videoPackage = videoPackages.get(packageIndex);
            onPackageChanged();
        }
    }

    /**
     * Stops the intro before opening the selector and returns when there is at most one package to
     * choose from.
     */
    private void showPackageSelector() {
        if (isVoicePlaying) {
            stopVoice();
        }
        if (videoPackages.size() <= 1) {
            return;
        }
        wholeViewGroup.setDrawingCacheEnabled(true);
        Bitmap.createBitmap(wholeViewGroup.getDrawingCache());
        wholeViewGroup.setDrawingCacheEnabled(false);

        if (videoPackages.size() > 0) {
            packageDialog = new Dialog(this);
            packageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_select_package, null);
            packageDialog.setContentView(layout);
            Window dialogWindow = packageDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            final ListView selectPackageListView = layout
                    .findViewById(R.id.selectPackageListView);

            ViewGroup.LayoutParams layoutParams = selectPackageListView.getLayoutParams();
            // Example: screen height 2040 gives (2040 - 40) / 4 * 642 / 320 = 1003; with 3
            // packages the list height is 1003 * 3 * 308 / 642 = 1443. The width is also 1003, and
            // each is capped to the screen size.
            int baseItemHeight = (int) ((float) (AppUtils.getScreenHeight(this) - 40) / 4.0f * 642.0f / 320.0f);
            int listHeight = (int) ((float) (baseItemHeight * videoPackages.size()) * 308.0f / 642.0f);
            int listWidth = baseItemHeight;
            if (listHeight > AppUtils.getScreenHeight(this)) {
                listHeight = AppUtils.getScreenHeight(this);
            }
            if (listWidth > AppUtils.getScreenWidth(this)) {
                listWidth = AppUtils.getScreenWidth(this);
            }
            layoutParams.height = listHeight;
            layoutParams.width = listWidth;

            packageAdapter = new PackageAdapter(this, videoPackages);
            selectPackageListView.setAdapter(packageAdapter);
            packageDialog.show();
        } else {
            AppUtils.showLongToast("没有可切换的套餐");
        }
    }

    /**
     * Records the purchase, posts LessonUpdateEvent, switches the bar to the owned state in place
     * of the price, and opens the class service.
     */
    public void onPurchased(int packageIndex) {
        AlipayPayer.serveLessons(videoPackage.goodId, videoPackage.goodIds);
        String classNumber = AppUtils.buildIdentifyMessage(packageIndex);
        SyncManagerHolder.getInstance().setIdentifyMessage(classNumber);
        CustomCardHelper.addClassServiceCard(packageIndex, "", batchTypes);

        EventBus.getDefault().post(new AppEvents.LessonUpdateEvent());
        priceViewGroup.setVisibility(View.GONE);
        purchaseTextView.setText("私房课服务");
        openClassService();
    }

    /**
     * Drag rate 0 stops the refresh layout from being pulled while playing and 1 restores it. When
     * stopped, the label reads as a fresh start if the index is 0 and as a resume otherwise.
     */
    public void setVoicePlaying(boolean voicePlaying) {
        isVoicePlaying = voicePlaying;
        if (isVoicePlaying) {
            refreshLayout.setDragRate(0.f);
            voiceIntroTextView.setText("暂停讲解");
            voiceIntroGifView.setPaused(false);
        } else {
            refreshLayout.setDragRate(1.f);
            if (currentVoiceIndex == 0) {
                voiceIntroTextView.setText("语音讲解");
            } else {
                voiceIntroTextView.setText("继续讲解");
            }
            voiceIntroGifView.setPaused(true);
        }
    }

    /**
     * The old price is hidden when it is empty or equal to the current price; otherwise it is
     * shown struck through with a "原价 ¥" prefix.
     */
    private void updatePrice(String oldPrice, String price) {
        TextView oldPriceTextView = priceViewGroup.findViewById(R.id.oldPriceTextView);
        TextView priceTextView = priceViewGroup.findViewById(R.id.priceTextView);
        priceTextView.setText(price);
        if (TextUtils.isEmpty(oldPrice) || oldPrice.equals(price)) {
            oldPriceTextView.setVisibility(View.GONE);
        } else {
            oldPriceTextView.setVisibility(View.VISIBLE);
            oldPriceTextView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceTextView.setText(String.format("原价 ¥%s", oldPrice));
        }
    }

    /**
     * Runs on every resume, so a purchase made on another screen hides the price when the user
     * comes back. It also replaces the batch type list with the single code derived from the
     * current package.
     */
    private void refreshPurchaseState() {
        if (SyncManagerHolder.getInstance().hasGoodId(videoPackage.goodId)) {
            priceViewGroup.setVisibility(View.GONE);
            purchaseTextView.setText("私房课服务");
        }
        String goodCode = AppUtils.getLevelCode2(videoPackage.goodId);
        SyncManagerHolder.getInstance().setBatchType(goodCode);
        batchTypes.clear();
        batchTypes.add(goodCode);
    }

    /**
     * Result code 6 with the small card type and tag; it is set both on back press and on the
     * toolbar up button.
     */
    protected void setBackResult() {
        Intent intent = new Intent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", smallCardItemType);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", smallCardTag);
        setResult(6, intent);
    }

    @Override
    public void onBackPressed() {
        setBackResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.consultViewGroup:
                onConsultClick();
                break;
            case R.id.voiceIntroViewGroup:
                onVoiceIntroClick();
                break;
            case R.id.priceViewGroup:
                // With several packages, tapping the price opens the selector instead of buying.
                if (videoPackages != null && videoPackages.size() > 1) {
                    showPackageSelector();
                } else {
                    onBuyClick();
                }
                break;
            case R.id.buyViewGroup:
                onBuyClick();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training_plan);

        if (PracticeHolder.isEmpty()) {
            finish();
            return;
        }

        videoPackage = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE");
        int goodId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", 0);
        int goodIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_INDEX", 0);
        fromClassService = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_CLASS_SERVICE_PAGE", false);
        smallCardTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
        smallCardItemType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0);
        videoPackages = LessonGoodManager.getInstance().loadPackagesWithFallback(goodId);
        // A non-empty list overrides the package from the extras with the entry at goodIndex.
        if (videoPackages.size() > 0) {
            videoPackage = videoPackages.get(goodIndex);
        }
        if (videoPackage == null) {
            finish();
            return;
        }

        // Walks backwards so removing an entry does not shift the indices still to be visited.
        // Packages without an image are dropped because the image name drives the package picture.
        for (int i = videoPackages.size() - 1; i >= 0; --i) {
            if (TextUtils.isEmpty(videoPackages.get(i).image)) {
                videoPackages.remove(i);
            }
        }

        // Must come before initViews, which reads the names and play list this sets.
        loadVoicePlayList(videoPackage.image);
        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // refreshLayout is null when onCreate finished early, and stopVoice goes through
        // setVoicePlaying, which uses it.
        if (refreshLayout != null) {
            stopVoice();
        }
    }

    /**
     * EventBus delivers events to onEvent methods by parameter type; this one passes the event's
     * goodId on to onPurchased.
     */
    public void onEvent(AppEvents.PackageSelectedEvent payEvent) {
        onPurchased(payEvent.goodId);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setBackResult();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the screen stops the intro and lets the screen turn off again; onResume turns
     * keep-screen-on back on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopVoice();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        refreshPurchaseState();
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onEvent(AppEvents.CourseOpenedEvent event) {
        AppUtils.showLongToast("您购买的课程已在《最最课堂》开通。");
    }

    // A negative target scrolls to the bottom of the content; content shorter than the view is
    // at its bottom already (top 0), and the callback still runs when the scroll ends
    private void animateScrollTo(int scrollY, final ScrollEndCallback callback, long duration) {
        // Stored in a field instead of captured, so stopVoice can null it and keep a pending
        // scroll from continuing the intro.
        this.scrollEndCallback = callback;
        if (scrollY < 0 && scrollView.getChildCount() > 0) {
            View child = scrollView.getChildAt(0);
            scrollY = Math.max(0, child.getHeight() - (scrollView.getHeight()
                    - scrollView.getPaddingBottom() - scrollView.getPaddingTop()));
        }
        scrollAnimator = ObjectAnimator.ofInt(scrollView, "scrollY", scrollY)
                .setDuration(duration);
        scrollAnimator.start();
        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (scrollEndCallback != null) {
                    scrollEndCallback.a();
                    scrollEndCallback = null;
                }
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Caches the row's views once per inflated row so recycled rows skip findViewById.
     */
    static class PackageViewHolder {
        SimpleDraweeView backgroundImage;
        ImageView hotLabelImage;
        View topSpaceView;
        View bottomSpaceView;
        ImageView goodPriceImage;

        View darkerView;
    }

    /**
     * Fills the package selector list; a tap on a row's overlay view closes the dialog and
     * switches the screen to that package.
     */
    class PackageAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<LessonGoodManager.VideoPackage> packages;
        private View.OnClickListener itemClickListener;

        PackageAdapter(Context cx, ArrayList<LessonGoodManager.VideoPackage> packages) {
            context = cx;
            this.packages = packages;
            // The index comes from the tag set in getView and is checked against the current
            // package list before use.
            itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (Integer) view.getTag();
                    packageDialog.dismiss();
                    packageDialog = null;
                    if (index < videoPackages.size()) {
                        selectPackage(index);
                    }
                }
            };
        }

        /**
         * Maps a list row to a package index one to one.
         */
        private int toPosition(int i) {
            return i;
        }

        private int getPackageCount() {
            return packages == null ? 0 : packages.size();
        }

        private void setDrawableResource(SimpleDraweeView view, int id) {
            view.setImageDrawable(ContextCompat.getDrawable(ActivityTrainingPlan.this, id));
        }

        @Override
        public int getCount() {
            return getPackageCount();
        }

        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Every reused part is reset on each bind (label hidden, spacer set, icon cleared when
         * there is none), so a recycled row shows nothing from the package it last showed.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            PackageViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                convertView = mInflater.inflate(R.layout.item_good, viewGroup, false);
                viewHolder = new PackageViewHolder();

                viewHolder.backgroundImage = (SimpleDraweeView) convertView.findViewById(R.id.background_SimpleDraweeView);
                viewHolder.backgroundImage.setAspectRatio(2.0598803f);
                viewHolder.hotLabelImage = (ImageView) convertView.findViewById(R.id.hotLabel_ImageView);
                viewHolder.bottomSpaceView = convertView.findViewById(R.id.bottomSpaceView);
                viewHolder.goodPriceImage = (ImageView) convertView.findViewById(R.id.goodPrice_ImageView);
                viewHolder.topSpaceView = convertView.findViewById(R.id.topSpace_View);

                viewHolder.darkerView = convertView.findViewById(R.id.darkerView);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.goodPriceImage.getLayoutParams();
                layoutParams.width = AppUtils.dpToPx(context, 60);
                layoutParams.bottomMargin = AppUtils.dpToPx(context, 6.5f);
                layoutParams = (RelativeLayout.LayoutParams) viewHolder.hotLabelImage.getLayoutParams();
                layoutParams.width = AppUtils.dpToPx(context, 65);
                layoutParams.topMargin = AppUtils.dpToPx(context, 7.5f);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PackageViewHolder) convertView.getTag();
            }

            viewHolder.hotLabelImage.setVisibility(View.GONE);

            // Only the last row gets the 3 dp bottom spacer; the other rows hide it.
            if (i < getCount() - 1) {
                viewHolder.bottomSpaceView.setVisibility(View.GONE);
            } else {
                viewHolder.bottomSpaceView.getLayoutParams().height = AppUtils.dpToPx(context, 3);
                viewHolder.bottomSpaceView.setVisibility(View.VISIBLE);
            }
            viewHolder.topSpaceView.getLayoutParams().height = AppUtils.dpToPx(context, 3);

            i = toPosition(i);

            LessonGoodManager.VideoPackage videoPackage = packages.get(i);
            if (LessonGoodManager.hasPresaleTag(videoPackage.tag)) {
                viewHolder.hotLabelImage.setImageResource(R.drawable.ic_presale);
                viewHolder.hotLabelImage.setVisibility(View.VISIBLE);
            }

            viewHolder.goodPriceImage.setVisibility(View.VISIBLE);
            viewHolder.goodPriceImage
                    .setImageResource(LessonGoodManager.getPriceImage(packages.get(i).goodId));

            int backgroundImageId = LessonGoodManager.getGoodIcon(videoPackage.goodId);
            // An icon id of 0 clears the image instead of passing 0 to the drawable lookup.
            if (backgroundImageId != 0) {
                setDrawableResource(viewHolder.backgroundImage, backgroundImageId);
            } else {
                viewHolder.backgroundImage.setImageDrawable(null);
            }

            viewHolder.darkerView.setClickable(true);
            viewHolder.darkerView.setOnClickListener(itemClickListener);
            // The tag is set on every bind, so a recycled row reports the position it shows now.
            viewHolder.darkerView.setTag(i);

            return convertView;
        }
    }

    /**
     * Shows one stacked bitmap per row, reading the activity's shared list directly, so the count
     * and contents follow that list after each notify.
     */
    private final static class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        static class ImageViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView imageView;


            ImageViewHolder(View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.imageView);
            }
        }

        private List<Bitmap> bitmaps;

        ImageAdapter(List<Bitmap> bitmaps) {
            this.bitmaps = bitmaps;
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            // A null entry leaves the row's image as it is.
            Bitmap bitmap = bitmaps.get(position);
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_training_plan_main_image, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null or empty list shows no rows.
            if (bitmaps == null || bitmaps.isEmpty()) {
                return 0;
            }
            return bitmaps.size();
        }
    }
}
