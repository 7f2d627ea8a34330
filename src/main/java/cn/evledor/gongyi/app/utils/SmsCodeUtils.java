package cn.evledor.gongyi.app.utils;

public class SmsCodeUtils {

    interface SmsCodeProvider {
        /**
         * 初始化
         */
        void init();

        /**
         * 请求验证码
         *
         * @param phone 用户手机号
         * @param l     请求完成后的回调
         */
        void requestCode(String phone, RequestListener l);

        /**
         * 校验验证码
         *
         * @param smscode 短信验证码
         * @param l       校验完成后的回调
         */
        void verifyCode(String smscode, VerifyListener l);
    }

    public interface RequestListener {
        /**
         * 获取短信验证码请求后执行
         *
         * @param errorMsg 失败消息
         */
        void onRequested(String errorMsg);
    }

    public interface VerifyListener {
        /**
         * 检查短信验证码后执行
         *
         * @param errorMsg 失败消息
         */
        void onVerified(String errorMsg);
    }

    /**
     * Stays null until init runs. requestCode and verifyCode throw NullPointerException if called
     * before that.
     */
    private static SmsCodeProvider provider;

    public static final int MOB = 0;
    public static final int LC = 1;

    /**
     * 初始化短信验证码服务提供商
     * @param smsProvider 0 表示 MOB，其他表示 LC
     */
    public static void init(int smsProvider) {
        // Any value other than MOB, not just LC, selects LCSMSProvider.
        if (smsProvider == MOB) {
            provider = new MobSMSProvider();
        } else {
            provider = new LCSMSProvider();
        }
        // Calling init again replaces the previous provider and initialises the new one.
        provider.init();
    }

    public static void requestCode(String phone, RequestListener l) {
        provider.requestCode(phone, l);
    }

    public static void verifyCode(String smscode, VerifyListener l) {
        provider.verifyCode(smscode, l);
    }

}
