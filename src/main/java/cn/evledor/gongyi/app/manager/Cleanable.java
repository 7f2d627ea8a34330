package cn.evledor.gongyi.app.manager;

/**
 * 清理接口：
 * <p/>
 * 1. 资源的重置和清理，比如当前缓存的对象，静态变量（包括集合），正在执行的网络请求等<br/>
 * 2. 对于一些因不可抗力导致的资源变动，Manager的实现者应该主动通知异常变动的UI对象（比如正常用的Activity被系统销毁等）<br/>
 * 3. 在项目中，比如用户主动登出，则应该在domainFacade中执行所有Manager的清理方法，
 * 然后交给上游调用者跳转到登录页面等跳转操作
 */
public interface Cleanable {
  /** 清理该Manager的资源 */
  void clear();
}
