/*
 * Declares nothing beyond BaseView, so implementers need only BaseView's members.
 */
package cn.evledor.gongyi.app.view;

import cn.evledor.gongyi.app.base.BaseView;

public interface GroupsView extends BaseView {

}
