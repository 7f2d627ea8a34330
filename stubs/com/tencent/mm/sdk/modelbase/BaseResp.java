/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp (the real SDK is not
 * available here). A result delivered to IWXAPIEventHandler.onResp; errCode 0 is success, -1 a
 * failure, -2 a cancel by the user.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * This stub has only errCode, unlike the SDK's BaseResp, which also has errStr and transaction.
 */
public abstract class BaseResp {

    public int errCode;
}
