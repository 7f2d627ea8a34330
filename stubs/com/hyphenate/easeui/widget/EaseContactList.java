// Stand-in for the chat UI kit (EaseUI): the contact list, rows in the order of the list handed to
// init, each with a section letter where the initial letter changes.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.List;

public class EaseContactList extends FrameLayout {

    private final ListView listView;
    private final ContactAdapter adapter = new ContactAdapter();
    private List<EaseUser> contacts;

    public EaseContactList(Context context) {
        this(context, null);
    }

    /**
     * The attrs only reach FrameLayout here, while the kit's contact list also reads its own
     * styling attributes from them and shows a letter sidebar beside the list.
     */
    public EaseContactList(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getListView() {
        return listView;
    }

    public void init(List<EaseUser> contactList) {
        contacts = contactList;
        listView.setAdapter(adapter);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    private class ContactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contacts == null ? 0 : contacts.size();
        }

        @Override
        public EaseUser getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row ? (Row) convertView : new Row(parent.getContext());
            EaseUser user = getItem(position);
            String letter = user.getInitialLetter();
            boolean header = !TextUtils.isEmpty(letter)
                    && (position == 0 || !letter.equals(getItem(position - 1).getInitialLetter()));
            row.tvHeader.setVisibility(header ? VISIBLE : GONE);
            row.tvHeader.setText(letter);
            EaseCommonUtils.showImage(row.ivAvatar, user.getAvatar());
            String nick = user.getNick();
            row.tvNick.setText(TextUtils.isEmpty(nick) ? user.getUsername() : nick);
            return row;
        }
    }

    private static class Row extends LinearLayout {

        final TextView tvHeader, tvNick;
        final ImageView ivAvatar;

        Row(Context context) {
            super(context);
            setOrientation(VERTICAL);
            int pad = EaseCommonUtils.dp(context, 10);
            tvHeader = new TextView(context);
            tvHeader.setBackgroundColor(0xFFEEEEEE);
            tvHeader.setTextColor(Color.DKGRAY);
            tvHeader.setPadding(pad, pad / 4, pad, pad / 4);
            addView(tvHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LinearLayout line = new LinearLayout(context);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(pad, pad, pad, pad);
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            int size = EaseCommonUtils.dp(context, 40);
            ivAvatar = new ImageView(context);
            ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            line.addView(ivAvatar, size, size);
            tvNick = new TextView(context);
            tvNick.setTextSize(16);
            tvNick.setTextColor(Color.BLACK);
            tvNick.setPadding(pad, 0, 0, 0);
            line.addView(tvNick);
        }
    }
}
