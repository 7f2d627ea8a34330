/*
 * Finds six required views by id in the source and assigns them, cast to ImageView or TextView, to
 * the matching package-visible fields of a ProjectDetailActivity; unbind nulls the same six. The
 * quoted field names only label the failure reported when a view is missing or has the wrong type.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.evledor.gongyi.R;

public class ProjectDetailActivity$$ViewBinder<T extends ProjectDetailActivity>
        implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // The one local variable is reused for every lookup, since each view is stored in its
        // field right after being found.
        View view;
        view = (View) finder.findRequiredView(source, R.id.iv_thumb, "field 'ivThumb'");
        target.ivThumb = (ImageView) finder.castView(view, R.id.iv_thumb, "field 'ivThumb'");
        view = (View) finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle'");
        target.tvTitle = (TextView) finder.castView(view, R.id.tv_title, "field 'tvTitle'");
        view = (View) finder.findRequiredView(source, R.id.tv_target_amount, "field 'tvTargetAmount'");
        target.tvTargetAmount = (TextView) finder.castView(view, R.id.tv_target_amount,
                "field 'tvTargetAmount'");
        view = (View) finder.findRequiredView(source, R.id.tv_raised_amount, "field 'tvRaisedAmount'");
        target.tvRaisedAmount = (TextView) finder.castView(view, R.id.tv_raised_amount,
                "field 'tvRaisedAmount'");
        view = (View) finder.findRequiredView(source, R.id.tv_description, "field 'tvDescription'");
        target.tvDescription = (TextView) finder.castView(view, R.id.tv_description,
                "field 'tvDescription'");
        view = (View) finder.findRequiredView(source, R.id.tv_brief, "field 'tvBrief'");
        target.tvBrief = (TextView) finder.castView(view, R.id.tv_brief, "field 'tvBrief'");
    }

    /**
     * Clears every field set in bind so the target no longer holds the views; a field added to
     * bind needs a matching line here.
     */
    @Override
    public void unbind(T target) {
        target.ivThumb = null;
        target.tvTitle = null;
        target.tvTargetAmount = null;
        target.tvRaisedAmount = null;
        target.tvDescription = null;
        target.tvBrief = null;
    }
}
