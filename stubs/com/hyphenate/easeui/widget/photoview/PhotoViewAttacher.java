// Stand-in for the chat UI kit (EaseUI photoview): holds the tap listener type of EasePhotoView.
package com.hyphenate.easeui.widget.photoview;

import android.view.View;

public class PhotoViewAttacher {

    /**
     * In PhotoView, x and y are fractions of the displayed drawable, not of the view.
     */
    public interface OnPhotoTapListener {
        /** x and y are the tap position relative to the view, from 0 to 1. */
        void onPhotoTap(View view, float x, float y);
    }
}
