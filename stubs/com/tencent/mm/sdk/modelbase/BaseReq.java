/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (the real SDK is not
 * available here). A request handed to IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Empty in this stub, unlike the SDK's BaseReq, which has a transaction field and bundle methods.
 */
public abstract class BaseReq {
}
