/*
 * No-op OnEditListener whose two boolean hooks always return true; subclasses can override only
 * the hooks they need.
 */
package cn.evledor.gongyi.app.widget;

public class OnEditAdaptor implements OnEditListener {
    @Override
    public void onSubmit(String v) {
    }

    @Override
    public boolean onEdit(String old, String newValue) {
        return true;
    }

    @Override
    public boolean onCheckValid(String v) {
        return true;
    }
}
