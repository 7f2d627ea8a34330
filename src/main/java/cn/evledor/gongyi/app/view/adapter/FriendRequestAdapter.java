/*
 * Backs a list of incoming friend requests. setData replaces the contents and refreshes the list.
 * getView reuses rows, keeping a ViewHolder in each row's tag. Each holder shows the sender's
 * avatar and nickname and styles the action button by request status. The button only reports taps
 * to the listener given at construction while the request is pending.
 */
package cn.evledor.gongyi.app.view.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.model.FriendRequest;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestAdapter extends BaseAdapter {

  /**
   * The adapter owns this list. setData copies the elements in, so later changes to the caller's
   * list don't show until setData is called again.
   */
  private List<FriendRequest> _lRequests = new ArrayList<>();
  private OnAcceptClickListener _listener;

  public FriendRequestAdapter(OnAcceptClickListener listener) {
    _listener = listener;
  }

  public void setData(List<FriendRequest> requests) {
    _lRequests.clear();
    // A null argument is not handled here and fails on addAll.
    _lRequests.addAll(requests);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return _lRequests.size();
  }

  @Override
  public Object getItem(int position) {
    return _lRequests.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so it does not stay stable when setData changes the order.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.adapter_friend_request, parent, false);
      holder = new ViewHolder(convertView);
      // The holder goes in the tag, so a recycled row skips the findViewById lookups.
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    holder.update(_lRequests.get(position));
    return convertView;
  }

  private class ViewHolder implements View.OnClickListener {
    private final ImageView _ivAvatar;
    private final TextView _tvNick, _btnAccept;
    private FriendRequest _request;

    public ViewHolder(View convertView) {
      _ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
      _tvNick = (TextView) convertView.findViewById(R.id.tv_nickname);
      _btnAccept = (TextView) convertView.findViewById(R.id.btn_accept);
    }

    public void update(FriendRequest request) {
      // Kept because rows are recycled. onClick must report the request the row shows now, not the
      // one it was first built for.
      _request = request;
      ImageDisplay.showUrlAdjustView(_ivAvatar, request.getFromerAvatar());
      _tvNick.setText(request.getFromerNickname());
      // status: 1 pending, 2 accepted, 3 rejected
      if (request.getStatus() == 1) {
        // Every branch sets background, text and listener again, because a recycled row may still
        // carry another status's styling. Only a pending request (status 1) gets a click listener.
        _btnAccept.setBackgroundResource(R.drawable.shape_round_rect_red);
        _btnAccept.setText(R.string.accept);
        _btnAccept.setTextColor(Color.WHITE);
        _btnAccept.setOnClickListener(this);
      } else if (request.getStatus() == 2) {
        _btnAccept.setBackground(null);
        _btnAccept.setText(R.string.accepted);
        _btnAccept.setTextColor(Color.LTGRAY);
        _btnAccept.setOnClickListener(null);
      } else if (request.getStatus() == 3) {
        _btnAccept.setBackground(null);
        _btnAccept.setText(R.string.rejected);
        _btnAccept.setTextColor(Color.LTGRAY);
        _btnAccept.setOnClickListener(null);
      } else {
        // An unknown status clears the text and the listener, so the button shows nothing and
        // ignores taps.
        _btnAccept.setBackground(null);
        _btnAccept.setText(null);
        _btnAccept.setOnClickListener(null);
      }
    }

    @Override
    public void onClick(View v) {
      _listener.onAcceptClick(_request);
    }
  }

  public interface OnAcceptClickListener {
    void onAcceptClick(FriendRequest request);
  }
}
