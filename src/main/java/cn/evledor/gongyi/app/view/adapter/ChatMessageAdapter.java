package cn.evledor.gongyi.app.view.adapter;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

public class ChatMessageAdapter implements EaseCustomChatRowProvider {

  /**
   * Row types are bit flags: 2 marks a received message and 1 marks an image. This gives the
   * four types 0, 1, 2 and 3.
   */
  private static final int TYPE_TEXT_SEND = 0;
  private static final int TYPE_IMAGE_SEND = 1;
  private static final int TYPE_TEXT_RECV = 2;
  private static final int TYPE_IMAGE_RECV = 2 + 1;

  @Override
  public int getCustomChatRowTypeCount() {
    return 4;
  }

  @Override
  public int getCustomChatRowType(EMMessage message) {
    EMMessage.Direct direct = message.direct();
    EMMessage.Type type = message.getType();
    // For example, a sent text yields 0 and a received image yields 2 | 1 = 3.
    return (direct == EMMessage.Direct.RECEIVE ? TYPE_TEXT_RECV : 0)
        | (type == EMMessage.Type.IMAGE ? TYPE_IMAGE_SEND : 0);
  }

  @Override
  public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
    getCustomChatRowType(message);

    return null;
  }
}
