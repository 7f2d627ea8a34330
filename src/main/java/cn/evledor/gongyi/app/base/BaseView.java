package cn.evledor.gongyi.app.base;

import android.content.Context;
import android.os.Bundle;

/**
 * UI contract shared by activities and fragments, so presenters need not know the host type.
 * Overloads without cancelable default to true.
 */
public interface BaseView {
    /**
     * 显示进度框
     * @param msg 提示消息
     * @param cancelable 是否可被取消
     */
    void showProgress(String msg, boolean cancelable);
    /**
     * 显示进度框
     * @param cancelable 是否可被取消
     */
    void showProgress(boolean cancelable);
    /**
     * 显示进度框
     * @param msg 提示消息字符串资源ID
     * @param cancelable 是否可被取消
     */
    void showProgress(int msg, boolean cancelable);
    /**
     * 显示进度框
     * @param msg 提示消息
     */
    void showProgress(String msg);
    /**
     * 显示进度框
     * @param msg 提示消息字符串资源ID
     */
    void showProgress(int msg);
    /**
     * 显示进度框
     */
    void showProgress();
    /**
     * 隐藏进度框
     */
    void dismissProgress();
    /**
     * 跳转Activity
     * @param target 目标Activity
     * @param flags Intent的标记，为-1时不设置
     * @param args Bundle，Activity的携带的参数，若为null或空，则不设置
     * @param finish 本Activity是否关闭
     */
    void showActivity(Class<?> target, int flags, Bundle args, boolean finish);
    /**
     * 跳转Activity
     * @param target 目标Activity
     * @param args Bundle，Activity的携带的参数，若为null或空，则不设置
     * @param finish 本Activity是否关闭
     */
    void showActivity(Class<?> target, Bundle args, boolean finish);
    /**
     * 跳转Activity
     * @param target 目标Activity
     * @param finish 本Activity是否关闭
     */
    void showActivity(Class<?> target, boolean finish);
    /**
     * 跳转Activity，并关闭本Activity
     * @param target 目标Activity
     */
    void goActivity(Class<?> target);
    /**
     * Toast弹窗
     * @param resId 窗口显示消息字符串资源ID
     */
    void toast(int resId);
    /**
     * Toast弹窗
     * @param string 窗口显示消息
     */
    void toast(String string);
    /**
     * Toast弹窗
     * @param resId 窗口显示消息字符串资源ID
     */
    void toastLong(int resId);
    /**
     * Toast弹窗
     * @param string 窗口显示消息
     */
    void toastLong(String string);
    /**
     * 获取上下文对象
     * @return context
     */
    Context getHostContext();
}
