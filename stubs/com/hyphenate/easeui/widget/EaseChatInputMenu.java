// Stand-in for the chat UI kit (EaseUI): the chat input bar. A voice/keyboard switch, a text box or
// a "press to speak" button, "+" for the extend menu and a send button shown while there is text.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.hyphenate.easeui.domain.EaseEmojicon;

public class EaseChatInputMenu extends LinearLayout implements View.OnClickListener {

    private final Button btnMode, btnSpeak, btnMore, btnSend;
    private final EditText etText;
    private final EaseChatExtendMenu extendMenu;
    private ChatInputMenuListener listener;

    public EaseChatInputMenu(Context context) {
        this(context, null);
    }

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFF2F2F2);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        btnMode = button(bar, "语音");
        etText = new EditText(context);
        etText.setMaxLines(4);
        bar.addView(etText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        btnSpeak = button(bar, "按住 说话");
        btnSpeak.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        btnSpeak.setVisibility(GONE);
        btnMore = button(bar, "+");
        btnSend = button(bar, "发送");
        btnSend.setVisibility(GONE);
        extendMenu = new EaseChatExtendMenu(context);
        extendMenu.setVisibility(GONE);
        addView(extendMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnSend.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                btnMore.setVisibility(s.length() > 0 ? GONE : VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etText.setOnClickListener(this);
        btnSpeak.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return listener != null && listener.onPressToSpeakBtnTouch(v, event);
            }
        });
    }

    private Button button(LinearLayout bar, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(this);
        bar.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    /** Adds an item to the extend menu; called before init. */
    public void registerExtendMenuItem(int nameRes, int drawableRes, int itemId,
                                       EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener) {
        extendMenu.registerMenuItem(nameRes, drawableRes, itemId, listener);
    }

    /** Starts in text mode with the extend menu closed. */
    public void init() {
        setVoiceMode(false);
        hideExtendMenuContainer();
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    public void hideExtendMenuContainer() {
        extendMenu.setVisibility(GONE);
    }

    /** False when it closed the extend menu, true when there was nothing to close. */
    public boolean onBackPressed() {
        if (extendMenu.getVisibility() == VISIBLE) {
            hideExtendMenuContainer();
            return false;
        }
        return true;
    }

    private void setVoiceMode(boolean voice) {
        btnMode.setText(voice ? "键盘" : "语音");
        etText.setVisibility(voice ? GONE : VISIBLE);
        btnSpeak.setVisibility(voice ? VISIBLE : GONE);
        boolean hasText = !voice && etText.length() > 0;
        btnSend.setVisibility(hasText ? VISIBLE : GONE);
        btnMore.setVisibility(hasText ? GONE : VISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSend) {
            String content = etText.getText().toString();
            if (content.length() > 0) {
                etText.setText("");
                if (listener != null) listener.onSendMessage(content);
            }
        } else if (v == btnMode) {
            boolean voice = btnSpeak.getVisibility() != VISIBLE;
            setVoiceMode(voice);
            hideExtendMenuContainer();
            if (voice) hideKeyboard();
        } else if (v == btnMore) {
            hideKeyboard();
            extendMenu.setVisibility(extendMenu.getVisibility() == VISIBLE ? GONE : VISIBLE);
        } else if (v == etText) {
            hideExtendMenuContainer();
        }
    }

    public interface ChatInputMenuListener {
        void onSendMessage(String content);

        /**
         * Never called from this bar, which has no emoji panel, while EaseUI's input menu calls it
         * when a big expression is tapped.
         */
        void onBigExpressionClicked(EaseEmojicon emojicon);

        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);
    }
}
