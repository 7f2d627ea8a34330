/*
 * Forwards code requests and checks to SmsCodeService. The phone is kept between the two calls
 * because the check is made against the last requested number.
 */
package cn.evledor.gongyi.app.utils;

import sms.SmsCodeService;

/**
 * 短信验证码服务（Mob SMSSDK）。校验时不带手机号，所以记住最近一次请求验证码的手机号。
 */
class MobSMSProvider implements SmsCodeUtils.SmsCodeProvider {

    private String mPhone;

    @Override
    public void init() {
    }

    @Override
    public void requestCode(String phone, final SmsCodeUtils.RequestListener l) {
        mPhone = phone;
        SmsCodeService.requestCode(phone, new SmsCodeService.Callback() {
            @Override
            public void onResult(String errorMsg) {
                l.onRequested(errorMsg);
            }
        });
    }

    @Override
    public void verifyCode(String smscode, final SmsCodeUtils.VerifyListener l) {
        // Calling this before any requestCode passes a null phone. Each listener gets the
        // service's errorMsg unchanged.
        SmsCodeService.verifyCode(mPhone, smscode, new SmsCodeService.Callback() {
            @Override
            public void onResult(String errorMsg) {
                l.onVerified(errorMsg);
            }
        });
    }
}
