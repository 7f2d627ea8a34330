/*
 * Callback that receives a view and an integer id for an action.
 */
package cn.evledor.gongyi.app.widget;

import android.view.View;

public interface OnActionListener {
    void onAction(View view, int id);
}
