/*
 * Implements PaymentManager with a cancel that only writes a debug log and a clear that does
 * nothing.
 */
package cn.evledor.gongyi.app.manager.impl;

import cn.evledor.gongyi.app.manager.PaymentManager;
import cn.evledor.gongyi.app.utils.log.L;

/**
 * Payment handling. The backend offers no cancel endpoint, so a cancelled order is only logged;
 * the unpaid order stays as the server holds it. Holds no state.
 */
public class PaymentManagerImpl implements PaymentManager {

    private static final String TAG = "PaymentManagerImpl";

    @Override
    public void cancelPay(String order) {
        L.d(TAG, "pay cancelled, trade_no = " + order);
    }

    /**
     * Nothing to release, since the class has no fields besides the constant tag.
     */
    @Override
    public void clear() {

    }
}
