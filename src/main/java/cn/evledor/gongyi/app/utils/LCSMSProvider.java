package cn.evledor.gongyi.app.utils;

/**
 * 短信验证码服务（LC SMS）。两家服务在这里都由同一个验证码服务替身提供，所以做法与 MobSMSProvider 相同。
 */
class LCSMSProvider extends MobSMSProvider {
}
