/*
 * Empty marker interface; it declares no methods and does not extend BaseView.
 */
package cn.evledor.gongyi.app.view;

public interface GroupbuyingView {

}
