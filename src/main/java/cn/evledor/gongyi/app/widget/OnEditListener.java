/*
 * String editing hooks: submit, approve an old-to-new change, and check validity.
 */
package cn.evledor.gongyi.app.widget;

public interface OnEditListener {
    void onSubmit(String v);

    boolean onEdit(String old, String newValue);

    boolean onCheckValid(String v);
}
