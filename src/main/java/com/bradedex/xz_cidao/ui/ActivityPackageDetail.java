/*
 * Shows one video package (name, price and description) with a buy button that opens the pay
 * dialog unless the good is already owned. The package comes from the intent as a parcel or, when
 * only a good id is passed, is loaded through LessonGoodManager; if neither yields one, the
 * activity closes. The button label is rechecked on each resume and on each PurchaseSuccessEvent,
 * which EventBus delivers between onCreate and onDestroy. Back returns result code 6 with the
 * caller's small-card extras.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonGoodManager;

import java.util.List;

import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

public class ActivityPackageDetail extends AppCompatActivity {
    private LessonGoodManager.VideoPackage videoPackage;
    private Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_detail);

        // A parceled package wins; the good id and index are used only to load one when this extra
        // is absent.
        videoPackage = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_VIDEO_PACKAGE");
        int goodId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", 0);
        int goodIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_INDEX", 0);
        // A good id of 0, the default when the extra is missing, means nothing can be loaded, so
        // the activity finishes below.
        if (videoPackage == null && goodId != 0) {
            // A raw resource id of 0 sends the good down the single-lesson load; otherwise
            // goodIndex picks from the package list, e.g. index 2 needs at least three packages or
            // the page closes.
            if (LessonGoodManager.getPackageRawRes(goodId) == 0) {
                videoPackage = LessonGoodManager.getInstance().loadSingleLesson(goodId);
            } else {
                List<LessonGoodManager.VideoPackage> packages = LessonGoodManager.getInstance().loadPackagesWithFallback(goodId);
                if (packages != null && packages.size() > goodIndex) {
                    videoPackage = packages.get(goodIndex);
                }
            }
        }
        // Returning right after finish() keeps the view setup and EventBus registration below from
        // running with a null package.
        if (videoPackage == null) {
            finish();
            return;
        }

        setTitle(videoPackage.goodName);
        ((TextView) findViewById(R.id.packageName_TextView)).setText(videoPackage.goodName);
        ((TextView) findViewById(R.id.packagePrice_TextView)).setText(String.format("¥%s", videoPackage.latestPrice));
        ((TextView) findViewById(R.id.packageInfo_TextView)).setText(videoPackage.description);
        buyButton = findViewById(R.id.buy_Button);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on an owned good does nothing here; refreshPurchaseState changes the
                // label.
                if (!SyncManagerHolder.getInstance().hasGoodId(videoPackage.goodId)) {
                    LessonGoodManager.showPayDialog(videoPackage);
                }
            }
        });
        // Registered after buyButton is set, so onEvent can always reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        refreshPurchaseState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate can return before registering when no package is found, so onDestroy then has
        // nothing to unregister.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEvent(AppEvents.PurchaseSuccessEvent event) {
        refreshPurchaseState();
    }

    /**
     * Only ever sets the purchased label and never resets it.
     */
    private void refreshPurchaseState() {
        if (SyncManagerHolder.getInstance().hasGoodId(videoPackage.goodId)) {
            buyButton.setText("已购买");
        }
    }

    @Override
    public void onBackPressed() {
        // The small-card extras are echoed back unchanged; missing ones come back as 0 and null.
        Intent intent = new Intent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE",
                getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0));
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG",
                getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG"));
        // The result is set before super.onBackPressed() finishes the activity, so it reaches the
        // caller.
        setResult(6, intent);
        super.onBackPressed();
    }
}
