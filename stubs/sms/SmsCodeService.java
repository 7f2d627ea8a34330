/*
 * Stand-in for the SMS verification-code services behind MobSMSProvider (Mob SMSSDK) and
 * LCSMSProvider: a sign-in service that cannot be had here. It issues a random 4-digit code per
 * phone, writes it to the log (tag "SmsCodeService") as the phone would receive it, and checks
 * what is typed against it. Results are delivered on the main thread.
 */
package sms;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class SmsCodeService {

    public static final String TAG = "SmsCodeService";

    public interface Callback {
        /**
         * @param errorMsg null on success, else a readable failure message
         */
        void onResult(String errorMsg);
    }

    private static final Map<String, String> sCodes = new HashMap<>();
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * Issues a new code for the phone (replacing an older one) and "sends" it to the log.
     */
    public static void requestCode(String phone, Callback cb) {
        String error = null;
        if (phone == null || !phone.matches("\\d{5,20}")) {
            error = "手机号码不正确";
        } else {
            String code = String.format("%04d", sRandom.nextInt(10000));
            synchronized (sCodes) {
                sCodes.put(phone, code);
            }
            Log.i(TAG, "SMS to " + phone + ": 您的验证码是 " + code);
        }
        deliver(cb, error);
    }

    /**
     * Checks the code typed for the phone. A matched code is used up.
     */
    public static void verifyCode(String phone, String code, Callback cb) {
        String error;
        synchronized (sCodes) {
            String expected = phone == null ? null : sCodes.get(phone);
            if (expected == null) {
                error = "请先获取验证码";
            } else if (!expected.equals(code)) {
                error = "验证码错误";
            } else {
                sCodes.remove(phone);
                error = null;
            }
        }
        deliver(cb, error);
    }

    private static void deliver(final Callback cb, final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onResult(error);
            }
        });
    }
}
