/*
 * Starts WeChat payments for goods through the WeChat SDK. init must run first, since every
 * payment uses the api it creates. Each public method builds an order subject and passes it, with
 * the price and a scheme number, to startPayment. startPayment asks the server for a signed order
 * in the background and then hands the returned fields to WeChat as a PayReq.
 */
package com.bradedex.xz_cidao.tool.wxpay;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.alipay.AlipayPayer;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import analytics.SyncManagerHolder;

public class WxPayManager {

    private IWXAPI api;

    public void init(Context context) {
        api = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID");
        api.registerApp("WECHAT_APP_ID");
    }

    public boolean payForGold(int goodId, int userId, String goodName, String price, Activity activity) {
        return startPayment(AlipayPayer.buildVideoSubject(goodName, goodId, userId, 1), price, 4, activity);
    }

    public boolean payForClass(String classKey, String goodName, String openDate, int goodId, int userId, String price, Activity activity) {
        return startPayment(AlipayPayer.buildSubject(classKey, goodName, openDate, goodId, userId, 1), price, 4, activity);
    }

    public boolean payWithWechat(int goldCount, int userId, String goodName, String price, int afterPayAction, Activity activity) {
        // The subject here is the good name, user id and gold count joined by spaces, e.g. "Gold
        // 42 100", and the scheme is 0 rather than the 4 of the other two methods.
        return startPayment(String.format("%s %d %d", goodName, userId, goldCount), price, 0, activity);
    }

    private boolean startPayment(String subject, String price, int scheme, Activity activity) {
        // Without WeChat the user sees a message and the caller gets false; true only means the
        // order request was started, not that payment succeeded.
        if (!api.isWXAppInstalled()) {
            DialogUtils.showMessage("您还未安装微信", "", false, activity);
            return false;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("subject", subject);
        params.put("total_amount", price);
        params.put("pay_channel", "wxpay");
        // The params map and the scheme travel as one Object array, so doInBackground casts them
        // back in this order.
        new OrderRequestTask().execute(params, scheme);
        return true;
    }

    private class OrderRequestTask extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            StringBuilder signInfo = new StringBuilder();
            Boolean ok = SyncManagerHolder.getInstance().postGoodSign((HashMap<String, String>) params[0], (Integer) params[1], signInfo);
            // A failed signing request yields an empty string, which fails JSON parsing in
            // onPostExecute and ends in the failure toast.
            return ok ? signInfo.toString() : "";
        }

        @Override
        protected void onPostExecute(String signInfo) {
            try {
                JSONObject json = new JSONObject(signInfo);
                PayReq req = new PayReq();
                req.appId = json.getString("appid");
                req.partnerId = json.getString("partnerid");
                req.prepayId = json.getString("prepayid");
                req.nonceStr = json.getString("noncestr");
                req.timeStamp = json.getString("timestamp");
                req.packageValue = json.getString("package");
                req.sign = json.getString("sign");
                // Only a request WeChat accepts returns early; a rejected request or any missing
                // field falls through to the failure toast.
                if (api.sendReq(req)) {
                    return;
                }
            } catch (JSONException e) {
                AppUtils.logDebug("wxpay order: " + signInfo);
            }
            AppUtils.showLongToast("微信支付失败");
        }
    }
}
