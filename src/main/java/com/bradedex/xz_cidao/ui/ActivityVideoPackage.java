/*
 * Shows the purchasable video packages for one total good id in a list and takes the user through
 * detail, payment-choice and class-choice dialogs to a server check and then a payment SDK call.
 * Tapping a row opens a detail dialog. Hidden goods then go through ClassListTask and a class
 * picker with ClassPayTask, and other goods go through a pay dialog and PackagePayTask. The
 * dialogs and tasks share the activity fields payType, selectedIndex, classMap and
 * selectedClassKey. A PackageSelectedEvent from EventBus finishes the purchase by serving lessons,
 * posting PaySuccessEvent and closing the activity.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.software.shell.fab.ActionButton;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassSchedule;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.alipay.AlipayPayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import analytics.ConfigHolder;
import analytics.PaymentHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

public class ActivityVideoPackage extends AppCompatActivity implements View.OnClickListener {
    private ListView videoPackageList;
    private PackageListAdapter adapter;
    private List<LessonGoodManager.VideoPackage> videoPackages;
    private ActionButton actionButton;
    /**
     * Index into videoPackages of the package being bought, or -1 for none. onEvent uses it to
     * choose the by-index or the by-id completion path. The detail purchase sets it for hidden
     * goods, the pay dialog's purchase clears it, and a successful PackagePayTask sets it again.
     */
    private int selectedIndex = -1;
    /**
     * Read from the intent extra in onCreate, defaulting to 0, and passed to
     * LessonGoodManager.loadPackages.
     */
    private int totalGoodId = 0;
    private boolean loaded = false;
    /**
     * Maps classKey to schedule for the last class list loaded. ClassListTask rebuilds it on its
     * background thread, and the class pay dialog and ClassPayTask look schedules up in it by key.
     */
    Map<String, ClassSchedule> classMap;
    /**
     * Key of the class currently chosen in the class spinner. It is written only by the spinner
     * listener, and the class purchase button and ClassPayTask read it.
     */
    String selectedClassKey = "";
    /**
     * Chosen payment method, where 0 starts the WeChat path and 1 the Alipay path. Both pay
     * dialogs share it. Cancel and dismiss reset it to 1, so every dialog opens with Alipay
     * checked.
     */
    int payType = 1;

    /**
     * Replaces videoPackages with the manager's list for totalGoodId. It must run before
     * initViews, because the adapter keeps a reference to this exact list.
     */
    private void loadPackages() {
        videoPackages = LessonGoodManager.getInstance().loadPackages(totalGoodId);
    }

    /**
     * Only hidden goods have class lists, so any other good id returns without doing anything.
     * ClassListTask then shows either the class pay dialog or the class info dialog.
     */
    private void loadClassList(int goodId) {
        if (!LessonGoodManager.isHiddenGood(goodId)) return;
        new ClassListTask().execute(new Integer[]{goodId});
    }

    private void showPackageDialog(int index) {
        showPayDialog(index);
    }

    /**
     * Called from PackagePayTask.onPostExecute after the server says whether payment is needed.
     * When needPay is set, payType 0 or 1 starts the matching SDK payment and any other value does
     * nothing. When needPay is false the purchase completes at once.
     */
    private void handlePayment(LessonGoodManager.VideoPackage pkg, boolean needPay, int payType) {
        if (needPay) {
            switch (payType) {
                case 0:
                    AppUtils.logInfo(String.format("VP start wxpay"));
                    PaymentHolder.getInstance().payForGold(pkg.goodId, SyncManagerHolder.getInstance().getUserId(), pkg.goodName, pkg.latestPrice, this);
                    break;
                case 1:
                    AppUtils.logInfo(String.format("VP start alipay"));
                    AlipayPayer.payForGold(pkg.goodId, SyncManagerHolder.getInstance().getUserId(), pkg.goodName, pkg.latestPrice);
                    break;
            }
        } else {
            int good_id = pkg.goodId;
            // onPaySuccess reads videoPackages at selectedIndex, which PackagePayTask set just
            // before this call. It calls finish(), but that does not end this method, so both
            // events below are still posted.
            onPaySuccess("");
            EventBus.getDefault().post(new AppEvents.PurchaseSuccessEvent(good_id));
            EventBus.getDefault().post(new AppEvents.ProductPaidEvent(good_id));
        }
    }

    /**
     * Builds a non-cancelable dialog for the package at index with two mutually exclusive payment
     * rows. Purchase runs PackagePayTask for the package's good id. fIndex is final so the
     * anonymous listeners can capture it.
     */
    private void showPayDialog(int index) {
        final int fIndex = index;
        final Dialog payDialog = new Dialog(ActivityVideoPackage.this);
        payDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        payDialog.setContentView(R.layout.dialog_pay_order);
        TextView orderGoodName = (TextView) payDialog.findViewById(R.id.orderGoodName_TextView);
        TextView orderGoodPrice = (TextView) payDialog.findViewById(R.id.orderGoodPrice_TextView);
        RelativeLayout aliPayButton = (RelativeLayout) payDialog.findViewById(R.id.alipayButton_RelativeLayout);
        RelativeLayout wxPayButton = (RelativeLayout) payDialog.findViewById(R.id.wxpayButton_RelativeLayout);
        final ImageView aliIcon = (ImageView) payDialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxIcon = (ImageView) payDialog.findViewById(R.id.wxCheckedIcon_ImageView);
        TextView cancelButton = (TextView) payDialog.findViewById(R.id.cancelButton);
        TextView purchaseButton = (TextView) payDialog.findViewById(R.id.purchaseButton);
        LessonGoodManager.VideoPackage videoPackage = videoPackages.get(index);
        orderGoodName.setText(videoPackage.goodName);
        // latestPrice is a string and is shown as is after the yuan sign, so "30" becomes "¥30".
        orderGoodPrice.setText(String.format("¥%s", videoPackage.latestPrice));
        // The check icons start from the current payType. A value other than 0 or 1 leaves both
        // icons as the layout defines them.
        if (payType == 1) {
            wxIcon.setVisibility(View.GONE);
            aliIcon.setVisibility(View.VISIBLE);
        } else if (payType == 0) {
            aliIcon.setVisibility(View.GONE);
            wxIcon.setVisibility(View.VISIBLE);
        }

        // Each payment row writes payType and swaps the icon visibility, so the shown check always
        // matches the value the purchase button will read.
        aliPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 1;
                wxIcon.setVisibility(View.GONE);
                aliIcon.setVisibility(View.VISIBLE);
            }
        });
        wxPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 0;
                aliIcon.setVisibility(View.GONE);
                wxIcon.setVisibility(View.VISIBLE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel buttons in all three dialogs of this activity call ConfigHolder stop
                // after closing the dialog.
                payType = 1;
                payDialog.dismiss();
                ConfigHolder.getInstance().stop();
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // payType is read after dismiss(). The dismiss listener that resets it to 1 is
                // delivered through the dialog's message handler and not inside this call, so the
                // user's choice is still in place here.
                payDialog.dismiss();
                // If WeChat is chosen but the app is not installed, only a message is shown. The
                // dialog is already closed, so the user has to reopen it from the detail dialog.
                if (payType == 0 && !WXAPIFactory.createWXAPI(ActivityVideoPackage.this, null).isWXAppInstalled()) {
                    DialogUtils.showMessage("您还未安装微信", "", false, ActivityVideoPackage.this);
                    return;
                }
                switch (payType) {
                    case 0:
                        AppUtils.logInfo(String.format("VP try wxpay %d",videoPackages.get(fIndex).goodId));
                        break;
                    case 1:
                        AppUtils.logInfo(String.format("VP try alipay %d",videoPackages.get(fIndex).goodId));
                        break;
                }
                // Cases 0 and 1 take the same path. selectedIndex stays -1 until PackagePayTask
                // succeeds and sets it to fIndex, so an event that arrives in between takes
                // onEvent's by-id branch.
                switch (payType) {
                    case 0:
                    case 1:
                        selectedIndex = -1;
                        int goodId = videoPackages.get(fIndex).goodId;
                        // The argument order, good id then list index, matches params[0] and
                        // params[1] in PackagePayTask.doInBackground.
                        new PackagePayTask(payType).execute(new Integer[]{goodId, fIndex});
                        break;
                }
            }
        });
        // Back and outside touches cannot close the dialog, so it closes only through cancel or
        // purchase, and both paths reach the dismiss listener below.
        payDialog.setCancelable(false);

        payDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                payType = 1;
            }
        });
        payDialog.show();
    }

    /**
     * Called by ClassListTask when the user has no class yet for a hidden good. An empty class
     * list shows a "no classes this week" message instead of the dialog. Otherwise the spinner
     * lists every class with a status suffix and preselects the first class still open.
     */
    private void showClassPayDialog(int goodId, String price, String goodName, ArrayList<ClassSchedule> classes) {
        if (classes.size() == 0) {
            DialogUtils.showMessage("最近一周内暂无开班计划。如有需求请联系小安。", "", false, this);
            return;
        }
        final int fGoodId = goodId;

        final Dialog classPayDialog = new Dialog(ActivityVideoPackage.this);
        classPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        classPayDialog.setContentView(R.layout.dialog_class_pay_order);
        final TextView openTimeText = (TextView) classPayDialog.findViewById(R.id.openTimeTextView);
        final TextView orderGoodName = (TextView) classPayDialog.findViewById(R.id.orderGoodName_TextView);
        final TextView orderGoodPrice = (TextView) classPayDialog.findViewById(R.id.orderGoodPrice_TextView);
        RelativeLayout aliPayButton = (RelativeLayout) classPayDialog.findViewById(R.id.alipayButton_RelativeLayout);
        RelativeLayout wxPayButton = (RelativeLayout) classPayDialog.findViewById(R.id.wxpayButton_RelativeLayout);
        final ImageView aliIcon = (ImageView) classPayDialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxIcon = (ImageView) classPayDialog.findViewById(R.id.wxCheckedIcon_ImageView);
        TextView cancelButton = (TextView) classPayDialog.findViewById(R.id.cancelButton);
        TextView purchaseButton = (TextView) classPayDialog.findViewById(R.id.purchaseButton);
        orderGoodName.setText(goodName);

        Spinner classChoiceSpinner = (Spinner) classPayDialog.findViewById(R.id.classTimeSpinner);

        // Adapter rows are added in the same order as classes, so a spinner position is also an
        // index into classes.
        ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(ActivityVideoPackage.this, R.layout.class_time_spinner_item) {
        };
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        int spinnerPos = -1;
        for (int i = 0; i < classes.size(); i++) {
            ClassSchedule schedule = classes.get(i);
            // Each class gets one label. A full class gets a "full" suffix, and otherwise a class
            // whose openDate is today or earlier gets a "started" suffix. Both sides are compared
            // as yyyyMMdd integers, so a class opening today already counts as started. A
            // non-numeric openDate makes Integer.parseInt throw NumberFormatException.
            DateFormat df = new DateFormat();
            String todayDate = (String) df.format("yyyyMMdd", new Date());
            if (schedule.isFull()) {
                spinnerAdapter.add(schedule.className + "-已招满");
            } else if (Integer.parseInt(todayDate) >= Integer.parseInt(schedule.openDate)) {
                spinnerAdapter.add(schedule.className + "-已开课");
            } else {
                spinnerAdapter.add(schedule.className);
                // Remembers only the first open class. If no class is open, the fallback below
                // selects the first row, even if it is full.
                if (spinnerPos == -1) spinnerPos = i;
            }
        }
        if (spinnerPos == -1) spinnerPos = 0;

        classChoiceSpinner.setAdapter(spinnerAdapter);
        classChoiceSpinner.setSelection(spinnerPos);
        // The open date and price text start from the preselected class. selectedClassKey is set
        // only once the spinner listener reports a selection.
        ClassSchedule schedule = classes.get(spinnerPos);
        openTimeText.setText(schedule.openDate);
        orderGoodPrice.setText(String.format("¥%s", schedule.price));

        classChoiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The guard keeps a position outside the class list from indexing classes. A valid
                // position updates the price, open date and selectedClassKey together.
                if (position < classes.size()) {
                    ClassSchedule schedule = classes.get(position);
                    orderGoodPrice.setText(String.format("¥%s", schedule.price));
                    openTimeText.setText(schedule.openDate);
                    selectedClassKey = schedule.classKey;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedClassKey = "";
            }
        });

        if (payType == 1) {
            wxIcon.setVisibility(View.GONE);
            aliIcon.setVisibility(View.VISIBLE);
        } else if (payType == 0) {
            aliIcon.setVisibility(View.GONE);
            wxIcon.setVisibility(View.VISIBLE);
        }

        aliPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 1;
                wxIcon.setVisibility(View.GONE);
                aliIcon.setVisibility(View.VISIBLE);
            }
        });
        wxPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 0;
                aliIcon.setVisibility(View.GONE);
                wxIcon.setVisibility(View.VISIBLE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 1;
                classPayDialog.dismiss();
                ConfigHolder.getInstance().stop();
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecks the chosen class with the same full and started rules used for the
                // labels. These checks return before the dialog is dismissed, so it stays open for
                // another choice.
                ClassSchedule schedule = classMap.get(selectedClassKey);
                if (schedule.isFull()) {
                    DialogUtils.showMessage("该班级已报满。", "", false, ActivityVideoPackage.this);
                    return;
                }
                DateFormat df = new DateFormat();
                String todayDate = (String) df.format("yyyyMMdd", new Date());
                if (Integer.parseInt(todayDate) >= Integer.parseInt(schedule.openDate)) {
                    DialogUtils.showMessage("该班级已开课。", "", false, ActivityVideoPackage.this);
                    return;
                }


                // The dialog is closed only after the class passes both checks. The WeChat install
                // check below runs after the dialog is closed, so that failure needs a fresh
                // dialog.
                classPayDialog.dismiss();
                AppUtils.logInfo(String.format("CLASS pop pay choice"));
                if (payType == 0 && !WXAPIFactory.createWXAPI(ActivityVideoPackage.this, null).isWXAppInstalled()) {
                    DialogUtils.showMessage("您还未安装微信", "", false, ActivityVideoPackage.this);
                    return;
                }
                switch (payType) {
                    case 0:
                        AppUtils.logInfo(String.format("CLASS try wxpay %d", fGoodId));
                        break;
                    case 1:
                        AppUtils.logInfo(String.format("CLASS try alipay %d", fGoodId));
                        break;
                }
                switch (payType) {
                    case 0:
                    case 1:
                        // classKey and payType go through the constructor, and price and goodName
                        // are set as fields before execute(). The price comes from the selected
                        // schedule, not from the good price passed into this dialog.
                        ClassPayTask task = new ClassPayTask(selectedClassKey, payType);
                        task.price = schedule.price;
                        task.goodName = goodName;
                        task.execute(new Integer[]{fGoodId});
                        break;
                }
            }
        });
        classPayDialog.setCancelable(false);

        classPayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                payType = 1;
            }
        });
        classPayDialog.show();
    }

    /**
     * Builds the detail dialog for the package at index. For hidden goods the purchase button
     * becomes a class-choice button, which records selectedIndex and loads the class list. For
     * other goods it opens the pay dialog.
     */
    private void showGoodDetail(int index) {
        final int fIndex = index;
        Dialog detailDialog = new Dialog(ActivityVideoPackage.this);
        detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        detailDialog.setContentView(R.layout.dialog_good_detail);

        ImageView background = (ImageView) detailDialog.findViewById(R.id.goodBackground_ImageView);
        ImageView priceImage = (ImageView) detailDialog.findViewById(R.id.goodPrice_ImageView);
        ImageView hotLabel = (ImageView) detailDialog.findViewById(R.id.goodHotLabel_ImageView);
        ImageView playAudioButton = (ImageView) detailDialog.findViewById(R.id.playAudio_ImageView);
        LinearLayout descriptionArea = (LinearLayout) detailDialog.findViewById(R.id.goodDescriptionArea);
        TextView includeInfo = (TextView) detailDialog.findViewById(R.id.goodIncludeInfo_TextView);
        TextView description = (TextView) detailDialog.findViewById(R.id.goodDescription_TextView);
        TextView contactButton = (TextView) detailDialog.findViewById(R.id.contactButton);
        TextView cancelButton = (TextView) detailDialog.findViewById(R.id.cancelButton);
        final TextView purchaseButton = (TextView) detailDialog.findViewById(R.id.purchaseButton);

        LessonGoodManager.VideoPackage videoPackage = videoPackages.get(index);
        int good_id = videoPackage.goodId;
        if (LessonGoodManager.isHiddenGood(good_id)) {
            purchaseButton.setText("选班");
        }
        priceImage.setImageResource(LessonGoodManager.getPriceImage(good_id));
        // The price image height comes from the manager for this good id, so it scales with the
        // good rather than with the layout.
        priceImage.getLayoutParams().height = LessonGoodManager.getPlayerHeight(videoPackage.goodId, false, ActivityVideoPackage.this.getBaseContext());

        // Presale takes precedence over hot, and the label is hidden when neither tag is present.
        // The list rows use the same order.
        if (LessonGoodManager.hasPresaleTag(videoPackage.tag)) {
            hotLabel.setImageResource(R.drawable.ic_presale);
            hotLabel.setVisibility(View.VISIBLE);
        } else if (LessonGoodManager.hasHotTag(videoPackage.tag)) {
            hotLabel.setImageResource(R.drawable.ic_hot);
            hotLabel.setVisibility(View.VISIBLE);
        } else {
            hotLabel.setVisibility(View.GONE);
        }

        int backgroundIconId = LessonGoodManager.getGoodIcon(good_id);
        // For recommendable goods, the background plays a trial video, the description area opens
        // the class detail dialog, and a ripple is added over the good icon. Other goods show the
        // icon with no click handlers.
        if (LessonGoodManager.isRecommendableGood(good_id)) {
            playAudioButton.setVisibility(View.VISIBLE);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LessonGoodManager.playTrialVideo(good_id, ActivityVideoPackage.this);
                }
            });
            descriptionArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showClassDetailDialog(videoPackage.goodId, ActivityVideoPackage.this);
                }
            });
            int lightColor = getResources().getColor(R.color.darker_white_pressed);
            ColorStateList lighterColorList = ColorStateList.valueOf(lightColor);
            Drawable oldDrawable = ContextCompat.getDrawable(this, backgroundIconId);
            // The icon is the ripple's content and the mask is null. RippleDrawable is a platform
            // class from API level 21.
            Drawable rippleDrawable = new RippleDrawable(lighterColorList, oldDrawable, null);
            background.setImageDrawable(rippleDrawable);
        } else {
            // include info and description.
            playAudioButton.setVisibility(View.GONE);
            includeInfo.setVisibility(View.VISIBLE);
            background.setOnClickListener(null);
            descriptionArea.setOnClickListener(null);
            background.setImageResource(backgroundIconId);
        }
        // Both branches show the include text. Through String.format a null include becomes the
        // text "null", while setText(null) shows an empty view.
        if (LessonGoodManager.hasPackageGoodTag(videoPackage.tag)) {
            includeInfo.setVisibility(View.VISIBLE);
            includeInfo.setText(String.format("%s", videoPackage.include));
        } else {
            includeInfo.setVisibility(View.VISIBLE);
            includeInfo.setText(videoPackage.include);
        }
        description.setText(videoPackage.description);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailDialog.dismiss();
                ConfigHolder.getInstance().stop();
            }
        });
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showContactDialog(ActivityVideoPackage.this, "VP");

            }
        });
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before either path, so the follow-up dialog or the progress
                // dialog does not stack on top of it.
                detailDialog.dismiss();
                if (LessonGoodManager.isHiddenGood(good_id)) {
                    selectedIndex = fIndex;
                    loadClassList(good_id);
                } else {
                    showPackageDialog(fIndex);
                }
            }
        });
        detailDialog.setCancelable(false);
        detailDialog.show();
    }

    /**
     * Loads the resource as a Drawable and sets it directly on the Fresco view instead of going
     * through a Fresco image request.
     */
    private void setBackgroundImage(SimpleDraweeView background, int backgroundIconId) {
        Drawable oldDrawable = ContextCompat.getDrawable(this, backgroundIconId);
        background.setImageDrawable(oldDrawable);
    }

    /**
     * Requires videoPackages to be loaded. The adapter shares that list object, so later changes
     * through adapter.packages are seen by showGoodDetail as well.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("购买课程");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);

        toolbarShadow.setVisibility(View.GONE);
        videoPackageList = (ListView) findViewById(R.id.videoPackage_listView);
        adapter = new PackageListAdapter(this, videoPackages);
        videoPackageList.setAdapter(adapter);

        // The floating button is routed through the activity's own onClick, which opens the
        // contact dialog.
        actionButton = (ActionButton) findViewById(R.id.conversationActionButton);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The activity is registered as a click listener only for the floating button, and other
        // view ids are ignored.
        if (v.getId() == R.id.conversationActionButton){
            openService();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_package);
        totalGoodId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TOTAL_GOOD_ID", 0);
        loadPackages();
        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        AppUtils.logInfo(String.format("VP Exit"));
    }

    /**
     * EventBus 2 delivers events to public methods named onEvent. With a package selected,
     * completion uses that list entry. Otherwise only hidden goods are completed by id, and any
     * other event is ignored.
     */
    public void onEvent(AppEvents.PackageSelectedEvent evt) {
        if (selectedIndex >= 0) onPaySuccess(evt.sequence);
        else {
            if (LessonGoodManager.isHiddenGood(evt.goodId)) {
                onPaySuccessById(evt.goodId, evt.sequence);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the activity instead of using the up-navigation default.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void openService(){
        AppUtils.showContactDialog(this, "VP");
    }

    /**
     * Precondition: selectedIndex is a valid index into videoPackages. Serves the lessons of the
     * package and of its goodIds, posts PaySuccessEvent with the payment sequence, and closes the
     * activity.
     */
    public void onPaySuccess(String sequence) {
        LessonGoodManager.VideoPackage pkg = videoPackages.get(selectedIndex);
        AlipayPayer.serveLessons(pkg.goodId, pkg.goodIds);
        EventBus.getDefault().post(new AppEvents.PaySuccessEvent(pkg.goodId, sequence));
        finish();
    }

    /**
     * Same steps as onPaySuccess, but the package is loaded by id. An empty result returns without
     * serving lessons or closing.
     */
    public void onPaySuccessById(int good_id, String sequence) {
        List<LessonGoodManager.VideoPackage> targetPackage = LessonGoodManager.getInstance().loadSingleGood(good_id);
        if (targetPackage.size() == 0) return;
        LessonGoodManager.VideoPackage pkg = targetPackage.get(0);
        AlipayPayer.serveLessons(pkg.goodId, pkg.goodIds);
        EventBus.getDefault().post(new AppEvents.PaySuccessEvent(pkg.goodId, sequence));
        finish();
    }

    public void showClassInfoDialog(int goodId, String classKey, String title, String message) {
        // The dialog is built on CiDaoApplication's current activity rather than on this instance,
        // and ClassListTask opens it after the network call.
        final Dialog srcPayDialog = new Dialog(CiDaoApplication.getCurrentActivity());
        srcPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        srcPayDialog.setContentView(R.layout.dialog_class_info);
        final TextView shareTitle = (TextView) srcPayDialog.findViewById(R.id.shareTitle);
        final TextView detailInfoTextView = (TextView) srcPayDialog.findViewById(R.id.detailInfoTextView);
        TextView copyAccountButton = (TextView) srcPayDialog.findViewById(R.id.copyWechatAccountTextView);
        TextView copyMessageButton = (TextView) srcPayDialog.findViewById(R.id.copyMessageTextView);
        TextView identifyMessageTextView = (TextView) srcPayDialog.findViewById(R.id.identifyMessageTextView);
        shareTitle.setText(title);
        detailInfoTextView.setText(message);
        // Verification text is the manager-built message for the good, a hyphen, then the class
        // key. Its copy button places exactly this string on the clipboard.
        final String identifyMessage = AppUtils.buildIdentifyMessage(goodId)+"-"+classKey;
        identifyMessageTextView.setText(identifyMessage);
        copyAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the contact WeChat id from the string resources through the application
                // context.
                AppUtils.copyToClipboard(CiDaoApplication.getAppContext().getResources().getString(R.string.contact_wechat));
                AppUtils.showLongToast("微信号已复制");
            }
        });

        copyMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.copyToClipboard(identifyMessage);
                AppUtils.showLongToast("验证信息已复制");
            }
        });

        TextView okButton = (TextView) srcPayDialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                srcPayDialog.dismiss();
            }
        });
        srcPayDialog.setCancelable(false);
        srcPayDialog.show();
    }

    /**
     * Binds each package to a row with its icon, price image and tag label. Tapping the row's
     * background opens the detail dialog for that row's position.
     */
    class PackageListAdapter extends BaseAdapter {
        private Context context;
        public List<LessonGoodManager.VideoPackage> packages;

        class ViewHolder {
            View topSpace;
            TextView purchaseHint;
            SimpleDraweeView background;
            ImageView priceImage;
            ImageView hotLabel;
        }

        private View.OnClickListener clickListener;

        public PackageListAdapter(Context context, List<LessonGoodManager.VideoPackage> packages) {
            this.context = context;
            this.packages = packages;
            // One listener is shared by all rows. It reads the row position from the view tag, and
            // the bounds check guards against a stale tag after the list changes.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer index = (Integer) v.getTag();
                    if (index < 0 || index >= getCount()) return;
                    ActivityVideoPackage.this.showGoodDetail(index);
                }
            };
        }

        @Override
        public int getCount() {
            return packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are plain positions, so they change whenever the list is reordered or
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard view-holder reuse: child views are looked up once per inflated row and
            // stored in the row's tag.
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_video_package_list, parent, false);
                holder.topSpace = convertView.findViewById(R.id.topSpace_View);
                holder.purchaseHint = (TextView) convertView.findViewById(R.id.purchaseHint_TextView);
                holder.background = (SimpleDraweeView) convertView.findViewById(R.id.background_SimpleDraweeView);
                holder.priceImage = (ImageView) convertView.findViewById(R.id.goodPrice_ImageView);
                holder.hotLabel = (ImageView) convertView.findViewById(R.id.hotLabel_ImageView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled rows keep their earlier visibility, so every optional view is reset first.
            // Then row 0 shows the top space and row 1 shows the purchase hint.
            holder.topSpace.setVisibility(View.GONE);
            holder.purchaseHint.setVisibility(View.GONE);
            holder.hotLabel.setVisibility(View.GONE);
            if (position == 0) {
                holder.topSpace.setVisibility(View.VISIBLE);
            }
            if (position == 1) {
                holder.purchaseHint.setVisibility(View.VISIBLE);
            }

            LessonGoodManager.VideoPackage videoPackage = packages.get(position);
            // The label was hidden above, so a row with neither the presale nor the hot tag keeps
            // it hidden.
            if (LessonGoodManager.hasPresaleTag(videoPackage.tag)) {
                holder.hotLabel.setImageResource(R.drawable.ic_presale);
                holder.hotLabel.setVisibility(View.VISIBLE);
            } else if (LessonGoodManager.hasHotTag(videoPackage.tag)) {
                holder.hotLabel.setImageResource(R.drawable.ic_hot);
                holder.hotLabel.setVisibility(View.VISIBLE);
            }
            // Show pricing.
            int good_id = videoPackage.goodId;
            int backgroundIconId = LessonGoodManager.getGoodIcon(good_id);
            setBackgroundImage(holder.background, backgroundIconId);
            holder.priceImage.setImageResource(LessonGoodManager.getPriceImage(good_id));
            holder.priceImage.getLayoutParams().height = LessonGoodManager.getPlayerHeight(videoPackage.goodId, false, ActivityVideoPackage.this.getBaseContext());

            // The tag is rewritten on every bind, so a recycled background view reports its
            // current position to clickListener.
            holder.background.setTag(Integer.valueOf(position));
            holder.background.setOnClickListener(clickListener);

            return convertView;
        }

    }

    /**
     * Refreshes one good on the server and, when the server reports a change, replaces the first
     * list row with the single good loaded for id 199. It refreshes the list either way.
     */
    public class RefreshPackagesTask extends AsyncTask<Integer, String, Boolean> {
        boolean needsRefresh = false;
        int goodId = 0;
        @Override
        protected Boolean doInBackground(Integer... params) {
            goodId = params[0];
            boolean result = false;
            // A one-element array acts as an output parameter for the needs-refresh flag. When the
            // first call fails with error code 2, it is retried once.
            boolean needsRefresh_temp_p[] = new boolean[1];
            result = SyncManagerHolder.getInstance().refreshGood(goodId, needsRefresh_temp_p);
            if (!result && NetworkUtils.getLastErrorCode() == 2) result = SyncManagerHolder.getInstance().refreshGood(goodId, needsRefresh_temp_p);
            needsRefresh = needsRefresh_temp_p[0];
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);
            loaded = true;
            if (result) {
                if (needsRefresh) {
                    List<LessonGoodManager.VideoPackage> targetPackage = LessonGoodManager.getInstance().loadSingleGood(199);
                    if (targetPackage.size() > 0) {
                        LessonGoodManager.VideoPackage pkg = targetPackage.get(0);
                        // This writes into the same list object as videoPackages, so the detail
                        // and pay dialogs see the replaced entry too.
                        adapter.packages.set(0, pkg);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * Field initializers run before the constructor body, so this null is assigned first and
         * the constructor's dialog then replaces it, even though the field is declared after the
         * methods.
         */
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the progress dialog is
            // up for the whole server call.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        public RefreshPackagesTask() {
            super();
            progressDialog = new ProgressDialog(ActivityVideoPackage.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }
    }

    /**
     * Asks the server whether the good must be paid for, with purchase id and good id equal and
     * the list price, and retries once on error code 2. On success it records the index and passes
     * the result to handlePayment. Error code 100 shows a "product removed, please upgrade"
     * message, and other errors show a generic message with details.
     */
    public class PackagePayTask extends AsyncTask<Integer, String, Boolean> {
        boolean needPay = true;
        int goodId = 0;
        int purchaseId = 0;
        int index = 0;
        /**
         * This field shadows the activity's payType and is fixed at construction, so later resets
         * by the dismiss listeners do not change the method this task uses.
         */
        int payType = 0;
        @Override
        protected Boolean doInBackground(Integer... params) {
            goodId = params[0];
            index = params[1];
            purchaseId = goodId;
            // videoPackages is read on the background thread, using the index passed as the second
            // parameter.
            String price = videoPackages.get(index).latestPrice;
            boolean result = false;
            boolean needPay_temp_p[] = new boolean[1];
            result = SyncManagerHolder.getInstance().shouldPurchase(purchaseId, goodId, price, needPay_temp_p);
            if (!result && NetworkUtils.getLastErrorCode() == 2) result = SyncManagerHolder.getInstance().shouldPurchase(purchaseId, goodId, price, needPay_temp_p);
            needPay = needPay_temp_p[0];
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);
            if (result) {
                selectedIndex = index;
                handlePayment(videoPackages.get(index), needPay, payType);
            } else {
                final String errInfo = NetworkUtils.getLastErrorMessage();
                final int errCase = NetworkUtils.getLastErrorCode();
                if (errCase == 100) {
                    DialogUtils.showMessage("商品已下架，请升级到最新版再购买", "", false, ActivityVideoPackage.this);
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(errCase, errInfo), false, ActivityVideoPackage.this);
                }
            }
        }

        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        public PackagePayTask(int payType) {
            super();
            this.payType = payType;
            progressDialog = new ProgressDialog(ActivityVideoPackage.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }
    }

    /**
     * Asks the server whether the chosen class can still be bought, retrying once on error code 2.
     * If it is not sold out, the class payment starts through the method in payType. A sold-out
     * class shows a "just filled, pick another" message, and errors are reported as in
     * PackagePayTask.
     */
    public class ClassPayTask extends AsyncTask<Integer, String, Boolean> {
        boolean soldOut = true;
        int goodId = 0;
        /**
         * Placeholder price, which the class pay dialog overwrites with the chosen schedule's
         * price before execute().
         */
        String price = "999999.99";
        String goodName;
        public String classKey;
        int payType = 0;

        @Override
        protected Boolean doInBackground(Integer... params) {
            goodId = params[0];
            boolean result = false;
            boolean soldOut_temp_p[] = new boolean[1];
            result = SyncManagerHolder.getInstance().checkClassPurchaseRequired(goodId, classKey, soldOut_temp_p);
            if (!result && NetworkUtils.getLastErrorCode() == 2) result = SyncManagerHolder.getInstance().checkClassPurchaseRequired(goodId, classKey, soldOut_temp_p);
            soldOut = soldOut_temp_p[0];
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);
            if (result) {
                if (!soldOut) {
                    // The schedule is looked up again in classMap by the task's own classKey, and
                    // its key and open date are passed to the payment call.
                    ClassSchedule schedule = classMap.get(classKey);
                    switch (payType) {
                        case 0:
                            PaymentHolder.getInstance().payForClass(schedule.classKey, goodName, schedule.openDate, goodId, SyncManagerHolder.getInstance().getUserId(), price, ActivityVideoPackage.this);
                            break;
                        case 1:
                            AlipayPayer.payForClass(schedule.classKey, goodName, schedule.openDate, goodId, SyncManagerHolder.getInstance().getUserId(), price);
                            break;
                    }
                } else {
                    DialogUtils.showMessage("班级刚刚报满，请选择其他班级吧。", "", false, ActivityVideoPackage.this);
                }
            } else {
                final String errInfo = NetworkUtils.getLastErrorMessage();
                final int errCase = NetworkUtils.getLastErrorCode();
                if (errCase == 100) {
                    DialogUtils.showMessage("商品已下架，请升级到最新版再购买", "", false, ActivityVideoPackage.this);
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(errCase, errInfo), false, ActivityVideoPackage.this);
                }
            }
        }

        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        public ClassPayTask(String classKey, int payType) {
            super();
            this.payType = payType;
            this.classKey = classKey;
            progressDialog = new ProgressDialog(ActivityVideoPackage.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }
    }

    /**
     * Loads the class list of a good from the server.
     */
    public class ClassListTask extends AsyncTask<Integer, String, Boolean> {
        boolean ready = true;
        int goodId = 0;
        @Override
        protected Boolean doInBackground(Integer... params) {
            // Fresh collections replace the field defaults, loadClassGoodInfo fills them, and it
            // is retried once on error code 2. classMap is rebuilt from whatever classes holds
            // even when the call failed, and it is assigned here on the background thread.
            goodId = params[0];
            classes = new ArrayList<>();
            details = new HashMap<>();
            boolean result = false;
            result = SyncManagerHolder.getInstance().loadClassGoodInfo(goodId, classes, details);
            if (!result && NetworkUtils.getLastErrorCode() == 2) result = SyncManagerHolder.getInstance().loadClassGoodInfo(goodId, classes, details);
            classMap = new HashMap<>();
            for (int i = 0; i < classes.size(); i++) {
                ClassSchedule schedule = classes.get(i);
                classMap.put(schedule.classKey, schedule);
            }
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);
            if (result) {
                String price = details.get("good_price");
                String goodName = details.get("good_name");
                // When details holds exactly two entries, the user is offered the class pay
                // dialog. Any other size is treated as a class the user already has, read from
                // class_key and user_class_open_time.
                if (details.size() == 2) {
                    showClassPayDialog(goodId, price, goodName, classes);
                } else {
                    String userClassKey = details.get("class_key");
                    String userClassOpenTime = details.get("user_class_open_time");
                    DateFormat df = new DateFormat();
                    String todayDate = (String) df.format("yyyyMMdd", new Date());
                    // A strict greater-than is used here, unlike the pay dialog's check. When
                    // today's yyyyMMdd value equals the open time, classOpened is false and the
                    // "will open" message is shown.
                    boolean classOpened = Integer.parseInt(todayDate) > Integer.parseInt(userClassOpenTime);
                    ClassSchedule schedule = classMap.get(userClassKey);
                    // A user class key missing from the current class list gets a "course removed"
                    // message that shows the stored open time.
                    if (schedule == null) {
                        showClassInfoDialog(goodId, userClassKey, "课程已下架", String.format("该的课程已经不再销售。课程于%s开课。", userClassOpenTime));
                    } else {
                        String classInfo = schedule.className;
                        if (classOpened) {
                            showClassInfoDialog(goodId, userClassKey, "微信课堂", String.format("%s%s已于%s开课。要在微信中好好学习哦。", goodName, classInfo, userClassOpenTime));
                        } else {
                            showClassInfoDialog(goodId, userClassKey, "微信课堂", String.format("%s%s将于%s开课。请尽快加以上微信上课。", goodName, classInfo, userClassOpenTime));
                        }
                    }
                }

            } else {
                final String errInfo = NetworkUtils.getLastErrorMessage();
                final int errCase = NetworkUtils.getLastErrorCode();
                if (errCase == 100) {
                    DialogUtils.showMessage("商品已下架，请升级到最新版再购买", "", false, ActivityVideoPackage.this);
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(errCase, errInfo), false, ActivityVideoPackage.this);
                }
            }
        }

        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        /**
         * Declared after the constructor but initialized before its body runs. doInBackground
         * replaces it before it is used.
         */
        ArrayList<ClassSchedule> classes = new ArrayList<>();

        public ClassListTask() {
            super();
            progressDialog = new ProgressDialog(ActivityVideoPackage.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        /**
         * Holds the good's name and price, plus the user's class key and open time when present.
         * doInBackground replaces this map as well.
         */
        Map<String, String> details = new HashMap<>();
    }
}
