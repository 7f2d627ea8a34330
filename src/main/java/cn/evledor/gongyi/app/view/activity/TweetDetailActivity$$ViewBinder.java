/*
 * Binds the eleven views of TweetDetailActivity's layout to the activity's matching fields, and
 * clears them again. bind looks up each view by id in source through the finder, casts it to the
 * field's type and assigns it to the field. unbind sets the same eleven fields to null. The fields
 * are written directly, so they must stay non-private and in this package. Each id must also exist
 * in the layout for bind to succeed.
 */
package cn.evledor.gongyi.app.view.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.widget.PhotoLayout;

public class TweetDetailActivity$$ViewBinder<T extends cn.evledor.gongyi.app.view.activity.TweetDetailActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // Holds each looked-up view only until it is cast and stored in its field.
        View view;
        // The description string names the field in the error the finder raises when a required
        // view is missing or has the wrong type.
        view = finder.findRequiredView(source, R.id.iv_avatar, "field 'ivAvatar'");
        target.ivAvatar = (ImageView) finder.castView(view, R.id.iv_avatar, "field 'ivAvatar'");
        view = finder.findRequiredView(source, R.id.tv_nickname, "field 'tvNickname'");
        target.tvNickname = (TextView) finder.castView(view, R.id.tv_nickname, "field 'tvNickname'");
        view = finder.findRequiredView(source, R.id.tv_content, "field 'tvContent'");
        target.tvContent = (TextView) finder.castView(view, R.id.tv_content, "field 'tvContent'");
        view = finder.findRequiredView(source, R.id.pl_photos, "field 'plPhotos'");
        target.plPhotos = (PhotoLayout) finder.castView(view, R.id.pl_photos, "field 'plPhotos'");
        view = finder.findRequiredView(source, R.id.tv_post_time, "field 'tvPostTime'");
        target.tvPostTime = (TextView) finder.castView(view, R.id.tv_post_time, "field 'tvPostTime'");
        view = finder.findRequiredView(source, R.id.btn_delete, "field 'btnDelete'");
        target.btnDelete = (TextView) finder.castView(view, R.id.btn_delete, "field 'btnDelete'");
        view = finder.findRequiredView(source, R.id.btn_comment, "field 'btnComment'");
        target.btnComment = (ImageView) finder.castView(view, R.id.btn_comment, "field 'btnComment'");
        // No cast is needed here because vCommentsArrow is declared as a plain View.
        target.vCommentsArrow = finder.findRequiredView(source, R.id.v_comments_arrow, "field 'vCommentsArrow'");
        view = finder.findRequiredView(source, R.id.ll_comments_panel, "field 'llCommentsPanel'");
        target.llCommentsPanel = (LinearLayout) finder.castView(view, R.id.ll_comments_panel, "field 'llCommentsPanel'");
        view = finder.findRequiredView(source, R.id.et_comment, "field 'etComment'");
        target.etComment = (EditText) finder.castView(view, R.id.et_comment, "field 'etComment'");
        view = finder.findRequiredView(source, R.id.btn_send, "field 'btnSend'");
        target.btnSend = (TextView) finder.castView(view, R.id.btn_send, "field 'btnSend'");
    }

    @Override
    public void unbind(T target) {
        target.ivAvatar = null;
        target.tvNickname = null;
        target.tvContent = null;
        target.plPhotos = null;
        target.tvPostTime = null;
        target.btnDelete = null;
        target.btnComment = null;
        target.vCommentsArrow = null;
        target.llCommentsPanel = null;
        target.etComment = null;
        target.btnSend = null;
    }
}
