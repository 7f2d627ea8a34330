/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelpay.PayResp (the real SDK is not
 * available here). The result of one payment, rebuilt by IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * This stub has no returnKey field, unlike the SDK's PayResp.
 */
public class PayResp extends BaseResp {

    public String prepayId;
    public String extData;
}
