/*
 * Feeds pay responses to WXPayEntryActivity directly, as WeChat's callback would. Each answer
 * builds a fresh activity, calls onResp, reads the result text, lets 600 ms pass and expects the
 * activity to be finishing. The PaymentHolder instance must stay the same after a cancel and a
 * failure, and be replaced after a success.
 */
package com.bradedex.xz_cidao.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.wxpay.WxPayManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import analytics.PaymentHolder;

/** Stays direct: WeChat starts this screen with its answer; the app's pay buttons stop at the stand-in's 您还未安装微信. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    /**
     * An anonymous subclass whose getType reports a pay command, carrying the given errCode.
     */
    private static BaseResp payResp(int errCode) {
        BaseResp resp = new BaseResp() {
            @Override
            public int getType() {
                return ConstantsAPI.COMMAND_PAY_BY_WX;
            }
        };
        resp.errCode = errCode;
        return resp;
    }

    private static String answer(int errCode) {
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        activity.onResp(payResp(errCode));
        // The text is read right after onResp, before any idling. The 600 ms of main-looper time
        // that follows is what lets the screen close itself.
        String text = ((TextView) activity.findViewById(R.id.wxpayResultTextView)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.isFinishing());
        return text;
    }

    @Test
    public void showsEachPayAnswerAndClearsThePaymentOnlyOnSuccess() {
        WxPayManager manager = PaymentHolder.getInstance();
        assertEquals("微信支付取消", answer(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("微信支付失败", answer(-1));
        assertSame(manager, PaymentHolder.getInstance());
        assertEquals("微信支付成功", answer(BaseResp.ErrCode.ERR_OK));
        assertNotSame(manager, PaymentHolder.getInstance());
    }
}
