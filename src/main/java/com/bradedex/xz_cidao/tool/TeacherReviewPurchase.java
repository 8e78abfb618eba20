/*
 * Drives the purchase flow for a paid teacher-review product through a chain of dialogs on one
 * shared instance. openGoodDetail stores the product id and an Activity context and shows a
 * full-screen detail dialog; tapping subscribe runs ServerCheckTask, which fetches the current
 * price and purchasability in the background and then opens the payment dialog or an error
 * message. The payment dialog lets the user pick WeChat Pay or Alipay and hands off to
 * handlePayment. The fields context, goodId, price, purchasable and payType carry state across
 * these steps, so openGoodDetail must run first.
 */
package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.TeacherReviewSubscribe;
import com.bradedex.xz_cidao.tool.alipay.AlipayPayer;

import analytics.ConfigHolder;
import analytics.PaymentHolder;
import analytics.SyncManagerHolder;

import de.greenrobot.event.EventBus;

import events.AppEvents;

import java.util.ArrayList;

public class TeacherReviewPurchase {
    static TeacherReviewPurchase instance;
    /**
     * Cast to Activity in several places, so openGoodDetail must be given an Activity.
     */
    Context context;
    int goodId;
    /**
     * Filled by ServerCheckTask with the server's message text, then shown and paid as the price.
     */
    String price;
    /**
     * Set by ServerCheckTask; when false the purchase button cancels instead of paying.
     */
    boolean purchasable;
    /*
     *设置支付方式 0微信 1支付宝
     */
    int payType = 1;

    private void checkPurchaseStatus() {
        // The product id is passed twice and read as both the good id and the subscribe id.
        new ServerCheckTask().execute(goodId, goodId);
    }

    private void handlePayment(boolean purchasable, int payType) {// 调起支付
        // Payment needs stored PurchaseInfo for the product; without it the call returns silently.
        if (purchasable) {
            TeacherReviewSubscribe.PurchaseInfo purchaseInfo = TeacherReviewSubscribe.getInstance().getPurchaseInfo(goodId);
            if (purchaseInfo == null) return;
            // payType 0 goes to WeChat payment via PaymentHolder, 1 to Alipay; other values do
            // nothing.
            if (payType == 0) {
                PaymentHolder.getInstance().payForGold(goodId, SyncManagerHolder.getInstance().getUserId(), purchaseInfo.purchaseClass, price, (Activity) context);
            } else if (payType == 1) {
                AlipayPayer.payForServe(goodId, SyncManagerHolder.getInstance().getUserId(), purchaseInfo.purchaseClass, price);
            }
        } else {
            // When the server refuses the purchase, serveLessons is called with an empty list and
            // an OrderCancelledEvent for this product is posted.
            AlipayPayer.serveLessons(goodId, new ArrayList<>());
            EventBus.getDefault().post(new AppEvents.OrderCancelledEvent(goodId));
        }
    }

    /**
     * Created on first call; every caller shares its fields, so the latest openGoodDetail decides
     * which product the dialogs show.
     */
    public static TeacherReviewPurchase getInstance() {
        if (instance == null) {
            instance = new TeacherReviewPurchase();
        }
        return instance;
    }

    private void showPurchaseDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_subscribe_teacher_review);
        final TextView orderGoodName_TextView = (TextView) dialog.findViewById(R.id.orderGoodName_TextView);
        final TextView orderGoodPrice_TextView = (TextView) dialog.findViewById(R.id.orderGoodPrice_TextView);
        final TextView originalPriceView = (TextView) dialog.findViewById(R.id.original_price_textView);
        final TextView contactButton = (TextView) dialog.findViewById(R.id.contactButton);
        final RelativeLayout alipayButton_RelativeLayout = (RelativeLayout) dialog.findViewById(R.id.alipayButton_RelativeLayout);
        final RelativeLayout wxpayButton_RelativeLayout = (RelativeLayout) dialog.findViewById(R.id.wxpayButton_RelativeLayout);
        final ImageView aliCheckedIcon_ImageView = (ImageView) dialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxCheckedIcon_ImageView = (ImageView) dialog.findViewById(R.id.wxCheckedIcon_ImageView);
        final TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        final TextView purchaseButton = (TextView) dialog.findViewById(R.id.purchaseButton);

        TeacherReviewSubscribe.PurchaseInfo purchaseInfo = TeacherReviewSubscribe.getInstance().getPurchaseInfo(goodId);
        // Without PurchaseInfo the name and price texts keep their layout defaults.
        if (purchaseInfo != null) {
            orderGoodName_TextView.setText(purchaseInfo.purchaseClass);
            orderGoodPrice_TextView.setText(String.format("¥%s", price));
            // %d requires originalPrice to be an integer type; the strike-through marks it as the
            // old price beside the server price.
            originalPriceView.setText(String.format("¥%d", purchaseInfo.originalPrice));
            originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // 支付方式
        if (payType == 1) {
            // Marks the method already chosen in payType when the dialog opens.
            wxCheckedIcon_ImageView.setVisibility(View.GONE);
            aliCheckedIcon_ImageView.setVisibility(View.VISIBLE);
        } else if (payType == 0) {
            aliCheckedIcon_ImageView.setVisibility(View.GONE);
            wxCheckedIcon_ImageView.setVisibility(View.VISIBLE);
        }

        alipayButton_RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each method button changes payType and swaps which check icon is visible, so the
                // icons mirror the choice.
                payType = 1;
                wxCheckedIcon_ImageView.setVisibility(View.GONE);
                aliCheckedIcon_ImageView.setVisibility(View.VISIBLE);
            }
        });
        wxpayButton_RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = 0;
                aliCheckedIcon_ImageView.setVisibility(View.GONE);
                wxCheckedIcon_ImageView.setVisibility(View.VISIBLE);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel resets payType to the Alipay default; otherwise the last choice carries
                // over to the next purchase dialog of this instance.
                payType = 1;
                dialog.dismiss();
                ConfigHolder.getInstance().stop();
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showContactDialog((Activity) context, "VL");
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so if WeChat is missing the user sees the message and must
                // reopen the flow to choose Alipay.
                dialog.dismiss();
                if (payType == 0) {
                    // Created only to ask whether the WeChat app is installed.
                    IWXAPI api = WXAPIFactory.createWXAPI(context, null);
                    if(!api.isWXAppInstalled()){
                        DialogUtils.showMessage("您还未安装微信", "", false, (Activity)context);
                        return;
                    }
                }
                if (payType == 1 || payType == 0) {
                    handlePayment(purchasable, payType);
                }
            }
        });
        dialog.show();
    }

    public void showDetailDialog() {
        final Dialog dialog = new Dialog(context, R.style.dialog_full_screen);
        View contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.teacher_review_detail_info, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        ImageView mExitImageView = (ImageView) contentView.findViewById(R.id.exit_ImageView);
        TextView title = (TextView) contentView.findViewById(R.id.title_textView);
        TextView subTitle = (TextView) contentView.findViewById(R.id.subtitle_textView);
        TextView mDetailInfo = (TextView) contentView.findViewById(R.id.detailInfo_TextView);
        RelativeLayout mRelativeLayout = (RelativeLayout) contentView.findViewById(R.id.detail_relativeLayout);
        LinearLayout mPlayLayout = (LinearLayout) contentView.findViewById(R.id.playVideo_linearLayout);

        TextView mNotice = (TextView) contentView.findViewById(R.id.notice_textView);
        TextView mSubscribe = (TextView) contentView.findViewById(R.id.subscribe_textView);

        // Missing DetailInfo leaves the dialog's texts at their layout defaults.
        TeacherReviewSubscribe.DetailInfo detailInfo = TeacherReviewSubscribe.getInstance().getDetailInfo(goodId);
        if (detailInfo != null) {
            title.setText(detailInfo.title);
            subTitle.setText("(" + detailInfo.subTitle + ")");
            mDetailInfo.setText(detailInfo.detail);
            mNotice.setText("注：" + detailInfo.notice);
        }

        // The subscribe text and the detail area both close this dialog and start the server price
        // check.
        mSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkPurchaseStatus();
            }
        });

        mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkPurchaseStatus();
            }
        });

        mPlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trial video uses the good id held by TeacherReviewSubscribe rather than
                // this.goodId.
                int good_id = TeacherReviewSubscribe.getInstance().getGoodId();
                LessonGoodManager.playTrialVideo(good_id, (Activity) context);
            }
        });

        mExitImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 打开商品详情
     */
    public void openGoodDetail(int good_id, Context context) {
        this.goodId = good_id;
        this.context = context;
        showDetailDialog();
    }

    // 服务器
    public class ServerCheckTask extends AsyncTask<Integer, String, Boolean> {
        boolean serverAllowed = true;
        String serverMessage;
        int subscribeId = 0;
        /**
         * As an inner class the task reads context and writes the outer price and purchasable;
         * this field shadows the outer goodId, hence TeacherReviewPurchase.this.goodId below.
         */
        int goodId = 0;

        private ProgressDialog progressDialog = null;

        public ServerCheckTask() {
            // Built in the constructor, so the task must be created on the UI thread with a valid
            // context.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            goodId = params[0];
            subscribeId = params[1];

            TeacherReviewSubscribe.PurchaseInfo purchaseInfo = TeacherReviewSubscribe.getInstance().getPurchaseInfo(TeacherReviewPurchase.this.goodId);
            String priceTxt = String.format("%d", purchaseInfo.currentPrice);
            // One-element arrays act as output parameters: fetchGoodPrice fills results[0] with
            // the purchasability flag and messages[0] with the text later used as the price.
            boolean results[] = new boolean[1];
            String messages[] = new String[1];
            boolean parseResults = SyncManagerHolder.getInstance().fetchGoodPrice(goodId, results, messages);
            // A failure with last error code 2 is retried once; other failures are not.
            if (!parseResults && NetworkUtils.getLastErrorCode() == 2) {
                //check again
                parseResults = SyncManagerHolder.getInstance().fetchGoodPrice(goodId, results, messages);
            }
            serverAllowed = results[0];
            serverMessage = messages[0];

            // Written on the background thread and read by the purchase dialog opened from
            // onPostExecute.
            price = serverMessage;
            purchasable = serverAllowed;
            return parseResults;
        }

        @Override
        protected void onPostExecute(Boolean results) {
            AppUtils.dismissDialogSafely(progressDialog);
            // True means the price request itself succeeded; whether the user may pay is decided
            // later from purchasable.
            if (results) {
                showPurchaseDialog();
            } else {
                String errorText = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                // Error code 100 gets a dedicated message telling the user to upgrade; any other
                // code shows the generic message with the formatted code and text.
                if (errorCode == 100) {
                    DialogUtils.showMessage("商品已下架，请升级到最新版再购买", "", false, (Activity) context);
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(errorCode, errorText), false, (Activity) context);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Expects each progress value as a decimal integer string; anything else throws
            // NumberFormatException.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }
}
