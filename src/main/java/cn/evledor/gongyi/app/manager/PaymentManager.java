/*
 * Defines payment handling. cancelPay takes the order as a string.
 */
package cn.evledor.gongyi.app.manager;

public interface PaymentManager extends Cleanable {

  /** 订单被取消 */
  void cancelPay(String order);
}
