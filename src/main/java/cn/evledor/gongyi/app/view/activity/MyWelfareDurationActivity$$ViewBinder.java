/*
 * Looks up three required views by id in the source and stores them, cast to TextView, ListView
 * and Button, in the package-visible fields of a MyWelfareDurationActivity; unbind clears the same
 * fields. The quoted field names passed with each lookup serve only to describe a view that is
 * missing or has the wrong type.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.evledor.gongyi.R;

public class MyWelfareDurationActivity$$ViewBinder<T extends MyWelfareDurationActivity>
        implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.tv_duration, "field 'tvDuration'");
        target.tvDuration = (TextView) finder.castView(view, R.id.tv_duration,
                "field 'tvDuration'");
        view = (View) finder.findRequiredView(source, R.id.lv_welfare_presences,
                "field 'lvWelfarePresences'");
        target.lvWelfarePresences = (ListView) finder.castView(view, R.id.lv_welfare_presences,
                "field 'lvWelfarePresences'");
        view = (View) finder.findRequiredView(source, R.id.btn_record, "field 'btnRecord'");
        target.btnRecord = (Button) finder.castView(view, R.id.btn_record, "field 'btnRecord'");
    }

    /**
     * Any field added to bind must also be nulled here, or the target keeps holding that view
     * after unbinding.
     */
    @Override
    public void unbind(T target) {
        target.tvDuration = null;
        target.lvWelfarePresences = null;
        target.btnRecord = null;
    }
}
