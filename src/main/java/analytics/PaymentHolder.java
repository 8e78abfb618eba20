/*
 * Lazily creates one shared WxPayManager and initialises it with the context from
 * CiDaoApplication. clear drops the reference, so the next getInstance call builds and initialises
 * another.
 */
package analytics;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.tool.wxpay.WxPayManager;

public class PaymentHolder
{
    private static WxPayManager instance;

    public static WxPayManager getInstance() {
        if (instance == null) {
            instance = new WxPayManager();
            instance.init(CiDaoApplication.getAppContext());
        }
        return instance;
    }

    public static void clear() {
        if (instance != null) {
            instance = null;
        }
    }
}
