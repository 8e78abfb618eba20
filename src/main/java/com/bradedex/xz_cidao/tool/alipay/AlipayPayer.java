/*
 * Starts an Alipay payment for several kinds of purchase and grants the goods once the payment
 * succeeds. Each public pay method records what is being bought in static fields, checks the names
 * and price, and builds order parameters. OrderRequestTask then has SyncManagerHolder sign those
 * parameters in the background. A new thread runs the Alipay PayTask on the signed string and
 * posts the result map to the handler, and onPaySuccess reads the static fields to serve lessons
 * and post EventBus events. Because that state is static, a later pay call replaces the values
 * that any earlier order will be settled with.
 */
package com.bradedex.xz_cidao.tool.alipay;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;
import analytics.PackageSelection;
import analytics.SyncManagerHolder;

import de.greenrobot.event.EventBus;

import events.AppEvents;

public class AlipayPayer {

    /**
     * Used as msg.what when the pay thread posts its result, so the handler's case 1 reads it; the
     * handler's case 2 treats msg.obj as an authorization result.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /*
     *  @return true: order requested, false: request not started
     */
    public static boolean payForVideo(String coursePlanName, int bookId, int goodId, String goodName, String price) {

        // The shared state is written before startPayment validates anything, so these values
        // remain even when the call returns false.
        serveId = bookId;
        classKey = "";
        payType = 1;
        afterPayAction = 1;
        return startPayment(coursePlanName, bookId, goodId, goodName, price);
    }

    public static boolean payForPackage(String coursePlanName, int bookId, int goodId, String goodName, String price) {

        serveId = bookId;
        classKey = "";
        payType = 2;
        afterPayAction = 2;
        return startPayment(coursePlanName, bookId, goodId, goodName, price);
    }
    /**
     * payType 5 is not matched by onPaySuccess's payType switch, so no lesson is served;
     * afterPayAction 7 posts the package, product and purchase events. goodName is also passed as
     * the book name, so it is checked for spaces twice.
     */
    public static boolean payForGold(int bookId, int goodId, String goodName, String price) {

        serveId = bookId;
        classKey = "";
        payType = 5;
        afterPayAction = 7;
        return startPayment(goodName, bookId, goodId, goodName, price);
    }

    public static boolean payForServe(int lessonId, int goodId, String goodName, String price) {

        serveId = lessonId;
        classKey = "";
        payType = 7;
        afterPayAction = 9;
        // Passing an empty book name means startPayment's book-name space check always passes for
        // this path.
        return startPayment("", lessonId, goodId, goodName, price);
    }

    public static boolean payForPartner(String coursePlanName, int bookId, int goodId, String goodName, String price) {

        serveId = bookId;
        classKey = "";
        // Shares payType 2 with payForPackage, so a success serves the lessons held in
        // PackageSelection, while afterPayAction 4 posts the product-paid and purchase events.
        payType = 2;
        afterPayAction = 4;
        return startPayment(coursePlanName, bookId, goodId, goodName, price);
    }

    public static boolean payForClass(String classKey, String goodName, String openTime, int bookId, int goodId, String price) {

        serveId = bookId;
        AlipayPayer.classKey = classKey;
        payType = 6;
        afterPayAction = 8;

        // Key, name and open time go into the space-separated subject, so a space or hyphen in any
        // of them is rejected before an order is built.
        if (TextUtils.isEmpty(classKey) || classKey.contains(" ") || classKey.contains("-")) {
            AppUtils.logDebug("Invalid class_key info: " + classKey);
            AppUtils.showLongToast("Key Error");
            return false;
        }
        if (TextUtils.isEmpty(goodName) || goodName.contains(" ") || goodName.contains("-")) {
            AppUtils.logDebug("Invalid good_name info: " + goodName);
            AppUtils.showLongToast("班级名错误");
            return false;
        }
        if (TextUtils.isEmpty(openTime) || openTime.contains(" ") || openTime.contains("-")) {
            AppUtils.logDebug("Invalid open_time info: " + openTime);
            AppUtils.showLongToast("开课时间错误");
            return false;
        }

        // With classKey "A1", goodName "N", openTime "0800", goodId 3 and bookId 5 this gives
        // "《N》A1 3 5 A1 0800"; 128 characters or more is refused.
        String goods_info = buildSubject(classKey, goodName, openTime, goodId, bookId, 1);
        if (goods_info.length() >= 128) {
            AppUtils.showLongToast("商品信息过长，无法购买");
            return false;
        }

        Double amount = 0.0;
        try {
            // A price of "0" or "-1" is refused by the check below, and a non-numeric string like
            // "abc" by the catch.
            amount = Double.valueOf(price);
            if (amount <= 0.0) {
                AppUtils.showLongToast("价格错误，无法购买");
                return false;
            }
        } catch (NumberFormatException e) {
            AppUtils.showLongToast("价格错误，无法购买");
            return false;
        }

        Map<String, String> params = buildOrderParams(goods_info, getDefaultBody(), amount);

        // Scheme 4 is handed to postGoodSign with the parameters; payType 6 has no serving case in
        // onPaySuccess, so a success here only posts events.
        new OrderRequestTask().execute(params, 4);
        return true;
    }

    public static boolean payForGoldCoins(int goldCount, int book_id, String goods_name, String price, int afterPayAction) {

        serveId = 0;
        classKey = "";
        AlipayPayer.afterPayAction = afterPayAction;
        // Only this path sets amount, which onPaySuccess reports in the gold events; payType 3
        // sends onPaySuccess down its early-return branch.
        amount = goldCount;
        payType = 3;

        if (goods_name.contains(" ")) {
            AppUtils.logDebug("Invalid good name: " + goods_name);
            AppUtils.showLongToast("商品名错误");
            return false;
        }

        // For goods_name "Gold", book_id 12 and goldCount 100 the subject is "Gold 12 100".
        String goods_info = String.format("%s %d %d", goods_name, book_id, goldCount);

        if (goods_info.length() >= 128) {
            AppUtils.showLongToast("商品信息过长，无法购买");
            return false;
        }

        Double goodsAmount = 0.0;
        try {
            goodsAmount = Double.valueOf(price);
            if (goodsAmount <= 0.0) {
                AppUtils.showLongToast("价格错误，无法购买");
                return false;
            }
        } catch (NumberFormatException e) {
            AppUtils.showLongToast("价格错误，无法购买");
            return false;
        }

        Map<String, String> params = buildOrderParams(goods_info, "付款成功后，金币自动进入账户中。", goodsAmount);

        // Gold purchases are signed with scheme 0, unlike the other paths, which use 4.
        new OrderRequestTask().execute(params, 0);
        return true;
    }

    /**
     * Shared by every pay method and read by onPaySuccess after the Alipay result comes back.
     */
    static protected int amount = 0;
    static protected int serveId = 0;
    static protected String classKey = "";
    static protected int payType = 0;
    static protected int afterPayAction = 0;

    static protected boolean startPayment(String book_name, int book_id, int goods_id, String goods_name, String price) {

        if (book_name.contains(" ")) {
            AppUtils.logDebug("Invalid book name: " + book_name);
            AppUtils.showLongToast("词库名错误");
            return false;
        }

        if (goods_name.contains(" ")) {
            AppUtils.logDebug("Invalid good name: " + goods_name);
            AppUtils.showLongToast("商品名错误");
            return false;
        }

        // Only goods_name and the ids reach the subject; book_name is validated for spaces but not
        // sent.
        String goods_info = buildVideoSubject(goods_name, goods_id, book_id, 1);

        if (goods_info.length() >= 128) {
            AppUtils.showLongToast("商品信息过长，无法购买");
            return false;
        }

        Double amount = 0.0;
        try {
            amount = Double.valueOf(price);
            if (amount <= 0.0) {
                AppUtils.showLongToast("价格错误，无法购买");
                return false;
            }
        } catch (NumberFormatException e) {
            AppUtils.showLongToast("价格错误，无法购买");
            return false;
        }

        Map<String, String> params = buildOrderParams(goods_info, getGoodsBody(), amount);

        new OrderRequestTask().execute(params, 4);

        return true;
    }

    /**
     * Type 0 gives a short form without ids, such as "《N》A1"; any other type appends goodId,
     * bookId, the key again and openTime.
     */
    public static String buildSubject(String classKey, String goodName, String openTime, int goodId, int bookId, int type) {

        if (type == 0) {
            return String.format("《%s》%s", goodName, classKey);
        }

        return String.format("《%s》%s %d %d %s %s", goodName, classKey, goodId, bookId, classKey, openTime);
    }

    public static String buildVideoSubject(String goodName, int goodId, int bookId, int type) {

        if (type == 0) {
            // Only this short form strips hyphens from the name; the long form keeps them.
            return String.format("《%s》最最日语教学讲解", goodName.replace("-", ""));
        }

        return String.format("《%s》最最日语教学讲解 %d %d", goodName, goodId, bookId);
    }

    public static String buildPlainSubject(String goodName, String classKey, String openTime, int goodId, int bookId, int type) {

        if (type == 0) {
            return goodName;
        }

        return String.format("《%s》 %d %d %s %s", goodName, goodId, bookId, openTime, classKey);
    }

    public static String generateOutTradeNo() {
        // The prefix is always ten digits, month through second.
        SimpleDateFormat simpleDate = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
        String prefix = simpleDate.format(new Date());
        int suffix = Math.abs(new Random().nextInt());
        // Keeps the ten date digits plus the first five digits of the random number, which gives a
        // 15-character trade number.
        return (prefix + suffix).substring(0, 15);
    }

    public static String getDefaultBody() {

        return "购买后请联系最最君上课。";
    }

    public static String getGoodsBody() {

        return "商品详情见商品所在描述";
    }

    public static String getGoodsDetailHint() {

        return "具体详情请查看商品购买页";
    }


    /**
     * Built with no looper argument, so it runs on the looper of the thread that first loads this
     * class and takes the result from the pay thread back there.
     */
    @SuppressLint("HandlerLeak")
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {

                    // msg.obj is the map returned by payV2.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResultInfo();

                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        onPaySuccess();
                    } else {
                        // 6001 and 8000 get their own toasts; every other non-9000 status is
                        // reported as a plain failure.
                        if (TextUtils.equals(resultStatus, "6001")) {
                            AppUtils.showLongToast("支付取消");
                        }
                        else if (TextUtils.equals(resultStatus, "8000")) {
                            AppUtils.showLongToast("支付结果确认中，请稍后重新登录即可。");
                        }
                        else {
                            AppUtils.showLongToast("支付失败");
                        }
                    }
                    break;
                }
                case 2: {
                    AppUtils.showLongToast("授权结果为：" + msg.obj);
                    break;
                }
            }
        }
    };

    public static void onPaySuccess() {
        // payType 3: gold coin purchase
        if (payType == 3) {
            AppUtils.showLongToast("支付成功");
            switch (afterPayAction) {
                case 4: {
                    EventBus.getDefault().post(new AppEvents.PartnerPaidEvent(amount));
                    break;
                }
                case 5: {
                    EventBus.getDefault().post(new AppEvents.GoldPaidEvent(amount));
                    break;
                }
            }
            AppUtils.logInfo(String.format("alipay buy gold succ %d", amount));
            return;
        }

        AppUtils.showLongToast("支付成功");
        // Fired for every other successful payment, whatever its payType.
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z5_reach_video_succ_purchase", String.format("%d", serveId));
        // payType 1 and 7 grant the single serveId, payType 2 grants the current PackageSelection
        // topic and lessons, and payTypes 5 and 6 grant nothing here.
        switch (payType) {
            case 1: {
                serveLesson(serveId);
                break;
            }
            case 4: {
                AnalyticsReporterHolder.getInstance().trackCustomEvent("z5_reach_partner_succ_purchase", String.format("%d", serveId));
                serveLesson(serveId);
                break;
            }
            case 7: {
                serveLesson(serveId);
                break;
            }
            case 2: {
                serveLessons(PackageSelection.getInstance().getTopicId(), PackageSelection.getInstance().getLessonIds());
                break;
            }
        }
        switch (afterPayAction) {
            case 1:
                EventBus.getDefault().post(new AppEvents.ClassStatusEvent(serveId));
                break;
            case 2:
                EventBus.getDefault().post(new AppEvents.PurchaseSuccessEvent(serveId, classKey));
                break;
            case 6:
                EventBus.getDefault().post(new AppEvents.ClassPaidEvent());
                break;
            case 7:
            // Cases 7 and 8 fall through on purpose, so they post PackageSelectedEvent and then
            // the same product and purchase events as 3 and 4.
            case 8:
                EventBus.getDefault().post(new AppEvents.PackageSelectedEvent(serveId, classKey));
            case 3:
            case 4:
                EventBus.getDefault().post(new AppEvents.ProductPaidEvent(serveId, classKey));
                EventBus.getDefault().post(new AppEvents.PurchaseSuccessEvent(serveId, classKey));
                break;
            case 9:
                // Falls into default, which only breaks.
                EventBus.getDefault().post(new AppEvents.OrderCancelledEvent(serveId));
            default:
                break;
        }
        AppUtils.uploadSaleLog(SyncManagerHolder.getInstance().getUserId());
    }

    @SuppressLint("DefaultLocale")
    /**
     * create the order info. 创建订单信息
     */
    private static Map<String, String> buildOrderParams(String subject, String body, Double amount) {

        Map<String, String> params = new HashMap<>();
        params.put("subject", subject);
        params.put("body", body);
        // A fresh trade number is generated for each order built.
        params.put("out_trade_no",  generateOutTradeNo());
        params.put("timeout_express", "30m");
        // Formatted with two decimals, so an amount of 9.9 is sent as "9.90".
        params.put("total_amount", String.format("%.2f", amount));
        params.put("product_code", "QUICK_MSECURITY_PAY");

        return params;
    }

    public static void serveLesson(int service_id) {
        // Records the paid id with the sync manager and then plays sound 6.
        SyncManagerHolder.getInstance().addGoodId(service_id);
        ConfigHolder.getInstance().playSound(6);
        AppUtils.logInfo(String.format("serve %d", service_id));
    }

    public static void serveLessons(int topic_id, ArrayList<Integer> lesson_ids) {
        SyncManagerHolder.getInstance().addGoodIds(topic_id, lesson_ids);
        ConfigHolder.getInstance().playSound(6);
        AppUtils.logInfo(String.format("serve total %d", topic_id));
    }

    private static class OrderRequestTask extends AsyncTask<Object, Void, String> {

        /**
         * Static, so it spans all task instances; it is true only while a signing request is
         * running.
         */
        static Boolean inProgress = false;

        @Override
        protected String doInBackground(Object... params) {

            HashMap<String, String> o_params = (HashMap<String, String>) params[0];
            // params[0] must be the HashMap built by buildOrderParams and params[1] the scheme
            // Integer (0 or 4 here).
            Integer scheme = (Integer) params[1];
            StringBuilder sign_info = new StringBuilder();

            inProgress = true;
            // postGoodSign runs on the background thread and writes the signed order string into
            // sign_info; when it fails, an empty string is returned.
            Boolean ok = SyncManagerHolder.getInstance().postGoodSign(o_params, scheme, sign_info);
            inProgress = false;

            return ok ? sign_info.toString() : "";
        }

        @Override
        protected void onPreExecute() {

            if (inProgress) {
                AppUtils.showLongToast("请求已发送，请稍后..");
                // Cancelling before the task runs means onPostExecute is never called for it, so a
                // second tap while a request is pending does not open another payment.
                this.cancel(false);
            }
        }

        @Override
        protected void onPostExecute(final String sign_info) {
            // An empty string means signing failed, so no payment screen is opened and nothing is
            // shown.
            if (sign_info.isEmpty()) return;

            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(CiDaoApplication.getCurrentActivity());
                    // payV2 blocks until the user finishes in Alipay, which is why it runs on its
                    // own thread and not on the main thread; true asks the SDK to show its loading
                    // indicator.
                    Map<String, String> result = alipay.payV2(sign_info, true);
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    // Returns the result to the handler's looper, where the status is interpreted
                    // and onPaySuccess runs.
                    handler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }
}
