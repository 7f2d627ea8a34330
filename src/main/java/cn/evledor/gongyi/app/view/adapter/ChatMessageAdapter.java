package cn.evledor.gongyi.app.view.adapter;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

public class ChatMessageAdapter implements EaseCustomChatRowProvider {

  /**
   * Row types are bit flags: 0x10 marks a received message and 1 marks an image. This gives the
   * four types 0, 1, 0x10 and 0x11.
   */
  private static final int TYPE_TEXT_SEND = 0;
  private static final int TYPE_IMAGE_SEND = 1;
  private static final int TYPE_TEXT_RECV = 0x10;
  private static final int TYPE_IMAGE_RECV = 0x10 + 1;

  @Override
  public int getCustomChatRowTypeCount() {
    return 4;
  }

  @Override
  public int getCustomChatRowType(EMMessage message) {
    EMMessage.Direct direct = message.direct();
    EMMessage.Type type = message.getType();
    // For example, a sent text yields 0 and a received image yields 0x10 | 1 = 0x11.
    return (direct == EMMessage.Direct.RECEIVE ? TYPE_TEXT_RECV : 0)
        | (type == EMMessage.Type.IMAGE ? TYPE_IMAGE_SEND : 0);
  }

  @Override
  public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
    getCustomChatRowType(message);

    return null;
  }
}
