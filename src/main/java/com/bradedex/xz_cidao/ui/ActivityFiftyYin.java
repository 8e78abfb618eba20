/*
 * Shows the kana chart in a RecyclerView with sticky section headers, and reacts to EventBus
 * events posted while the screen is alive. A tapped kana is saved and, unless the user has
 * switched it off, drawn in a handwriting popup that is created once and then reused. Taps on the
 * popup's buttons are tracked. A share event passes a bitmap to the share builder behind a
 * blocking progress dialog. Registration in onCreate and unregistration in onDestroy bound when
 * the three onEvent handlers can run, and an intent flag set on entry from login mutes the kana
 * and button events.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.handwriting.HandwritingPopup;
import com.bradedex.xz_cidao.module.social.Utils.UMAdapt.PlatformHelper;
import com.bradedex.xz_cidao.module.social.Utils.UMAdapt.SHARE_MEDIA;
import com.bradedex.xz_cidao.module.social.Utils.UMAdapt.ShareBuilder;
import com.bradedex.xz_cidao.module.social.Utils.UMAdapt.ShareListener;
import com.bradedex.xz_cidao.module.social.Utils.UMAdapt.ImageMedia;
import com.bradedex.xz_cidao.module.UserSyncManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.LoadStatusTask;
import com.bradedex.xz_cidao.ui.widget.FiftyYinAdapter;

import analytics.AnalyticsReporterHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * 50音图界面
 */
public class ActivityFiftyYin extends AppCompatActivity implements View.OnClickListener {

    RecyclerView headerList;
    /**
     * Kept as a field so the filter items in onOptionsItemSelected can switch which sections the
     * same adapter shows.
     */
    FiftyYinAdapter headerAdapter;

    private ProgressDialog progressDialog;

    /**
     * Read once from the intent in onCreate with a default of false. When true, onEvent ignores
     * kana and button events and the popup switch is hidden from the menu.
     */
    private boolean enterFromLogin;

    /**
     * Null until the first kana with text is shown. Released and nulled in onDestroy.
     */
    private HandwritingPopup handwritingPopup;

    /**
     * Flips the stored preference that onEvent checks before showing the popup. When switching
     * off, any popup already on screen is closed first so it does not stay open with the switch
     * off.
     */
    private void toggleHandwritingPopup() {
        if (AppPreferences.isHideFiftyYinDialog()) {
            AppPreferences.setHideFiftyYinDialog(false);
            AppUtils.showLongToast("点击假名，画笔弹窗已开启");
        } else {
            hideHandwritingIfShown();
            AppPreferences.setHideFiftyYinDialog(true);
            AppUtils.showLongToast("画笔弹窗已关闭");
        }
    }

    private void shareBitmap(final SHARE_MEDIA platform, final Bitmap bitmap) {
        if (!PlatformHelper.create(this).isInstalled(this, SHARE_MEDIA.WEIXIN)) {
            return;
        }
        if (platform == null || bitmap == null) {
            AppUtils.showLongToast("分享失败,请重新分享");
            return;
        }
        // The listener below reads this field when it fires, not when it is built, so it dismisses
        // the dialog that is created after it.
        progressDialog = null;
        ShareListener listener = new ShareListener() {
            @Override
            public void onMediaStart(SHARE_MEDIA platform) {
            }

            @Override
            public void onMediaResult(SHARE_MEDIA plat) {
                AppUtils.dismissDialogSafely(progressDialog);
                // Only WEIXIN and WEIXIN_CIRCLE successes lead to the reward check. Other
                // platforms just dismiss the dialog and free the bitmap.
                switch (plat) {
                    case WEIXIN:
                    case WEIXIN_CIRCLE:
                        rewardShareIfEligible();
                        break;
                }

                // Each of the result, error and cancel callbacks frees the bitmap, and the
                // isRecycled guard stops a second recycle if more than one fires.
                if (!bitmap.isRecycled()) bitmap.recycle();
            }

            @Override
            public void onMediaError(SHARE_MEDIA media, Throwable error) {
                AppUtils.dismissDialogSafely(progressDialog);
                AppUtils.showLongToast("分享失败: " + error.getMessage());

                if (!bitmap.isRecycled()) bitmap.recycle();
            }

            @Override
            public void onMediaCancel(SHARE_MEDIA media) {
                AppUtils.dismissDialogSafely(progressDialog);
                AppUtils.showLongToast("取消分享");

                if (!bitmap.isRecycled()) bitmap.recycle();
            }
        };

        // Not cancelable, so it stays up until one of the listener callbacks dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("分享启动中");
        progressDialog.setCancelable(false);
        progressDialog.show();

        ImageMedia content = new ImageMedia(this, bitmap);
        new ShareBuilder(this)
                .setShareMedia(platform)
                .setListener(listener)
                .setMediaObject(content)
                .share();
    }

    /**
     * Returns false when it had to close the popup and true when nothing was showing.
     * onBackPressed relies on this, so a back press while the popup is open only closes the popup.
     */
    private boolean hideHandwritingIfShown() {
        if (handwritingPopup != null && handwritingPopup.isPopupShowing()) {
            handwritingPopup.hidePopup();
            return false;
        }
        return true;
    }

    private void rewardShareIfEligible() {
        // 每天首次分享时执行奖励任务，否则只提示一次
        UserSyncManager userSyncManager = SyncManagerHolder.getInstance();
        // Only the first share on a day that isStatCheckedToday reports as unchecked marks the day
        // and starts LoadStatusTask with the argument 5. After that, a hint toast appears at most
        // once ever, because the hint flag it sets is stored in preferences.
        if (!userSyncManager.isStatCheckedToday()) {
            userSyncManager.markWritingShareToday();
            new LoadStatusTask().execute(new Integer[]{5});
        } else if (!AppPreferences.hasHint("hint_writing_share_reward_hint")) {
            AppPreferences.setHint(true, "hint_writing_share_reward_hint");
            AppUtils.showLongToast("分享作品赚取金币，一天只有一次机会哦。");
        }
    }

    private void showHandwriting(String content) {
        // The open event is counted before the empty check, so a tap that carries empty text is
        // still tracked.
        AnalyticsReporterHolder.getInstance().trackCustomEvent("ztk_kana_writing", "open");
        if (TextUtils.isEmpty(content)) return;
        // 显示对话框
        if (handwritingPopup == null) {
            // The popup is anchored to the root view of this activity's layout, the first child of
            // the content frame.
            View anchor = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            handwritingPopup = new HandwritingPopup(ActivityFiftyYin.this);
            handwritingPopup.attachTo(anchor);
        }
        handwritingPopup.showText(content);
    }

    @Override
    public void onBackPressed() {
        if (hideHandwritingIfShown()) {
            super.onBackPressed();
        }
    }

    /* 事件响应接口 */
    @Override
    public void onClick(View view) {
    }


    /* 界面状态响应 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_fifty_yin);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Defaults to false when the extra is absent.
        enterFromLogin = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_ENTER_FROM_LOGIN", false);

        // 设置Toolbar 
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle("五十音图");
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);

        // header list
        headerAdapter = new FiftyYinAdapter(this);
        headerList = (RecyclerView) findViewById(R.id.fiftyYinHeaderList);
        headerList.setLayoutManager(new LinearLayoutManager(this));
        headerList.setAdapter(headerAdapter);
        // The decoration is built on the same adapter as the list, so sticky headers follow
        // whatever section filter the adapter applies.
        headerList.addItemDecoration(new StickyRecyclerHeadersDecoration(headerAdapter));

        // 注册接受手写板文字的事件
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fifty_yin_menu, menu);
        if (enterFromLogin) {
            // A user who came from login cannot turn the popup on or off, which matches onEvent
            // ignoring kana taps in that mode.
            menu.findItem(R.id.dialog_switch).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops EventBus from calling onEvent on a destroyed activity.
        EventBus.getDefault().unregister(this);
        if (handwritingPopup != null) {
            handwritingPopup.release();
            handwritingPopup = null;
        }
        System.gc();
    }

    /**
     * 弹出手写板弹窗
     * <p>
     * 事件中传递的是被点击的假名字符串，用于显示手写板弹窗。
     */
    public void onEvent(AppEvents.HandwritingTextEvent event) {
        if (enterFromLogin) return;
        // The pair is saved even when the popup is switched off; only the popup itself depends on
        // the preference.
        AppUtils.saveRomajiPair(event.text);

        if (!AppPreferences.isHideFiftyYinDialog()) {
            showHandwriting(event.text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.dialog_switch:
                toggleHandwritingPopup();
                break;
            case R.id.show_all:
                headerAdapter.showAll();
                break;
            case R.id.show_hiragana_only:
                headerAdapter.showQingyinOnly();
                break;
            case R.id.show_katakana_only:
                headerAdapter.showZhuoyinOnly();
                break;
            case android.R.id.home:
                // Routed through onBackPressed, so an open popup is closed instead of the screen
                // being left.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Module C接口
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Module C接口
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        CiDaoApplication.setCurrentActivity(this);
    }

    /**
     * 手写板按钮点击事件
     * <p>
     * 统计关闭、分享、清除按钮的点击
     */
    public void onEvent(AppEvents.WritingButtonEvent event) {
        if (enterFromLogin) return;
        switch (event.viewId) {
            case R.id.closeButton_handwriting:
                AnalyticsReporterHolder.getInstance().trackCustomEvent("ztk_kana_writing", "close_writing");
                break;
            case R.id.shareButton_handwriting:
                AnalyticsReporterHolder.getInstance().trackCustomEvent("ztk_kana_writing", "share_writing");
                break;
            case R.id.clearButton_handwriting:
                AnalyticsReporterHolder.getInstance().trackCustomEvent("ztk_kana_writing", "clear_writing");
                // Besides being tracked, a clear also saves the pair for the content carried in
                // the event.
                AppUtils.saveRomajiPair(event.content);
                break;
        }
    }

    public void onEvent(AppEvents.ShareEvent2 event) {
        // Null media or a null bitmap is handled inside shareBitmap with a failure toast.
        shareBitmap(event.media, event.bitmap);
    }

}
