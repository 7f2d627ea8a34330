/*
 * Backs the list of user search results. Each row's button shows that the user is you, already a
 * friend, already requested, or can be added. setData copies the results and works out once which
 * of them are among the friends passed at construction. setUserAdded records users a request was
 * sent to and refreshes the list. The row holder styles the button from these sets, checked in a
 * fixed order, and only reports taps for users who are neither friends nor already requested.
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
import cn.evledor.gongyi.app.model.User;

import com.hyphenate.easeui.domain.EaseUser;

import java.util.ArrayList;
import java.util.List;

public class FriendSearchAdapter extends BaseAdapter {

  private List<User> _lUsers = new ArrayList<>();
  /**
   * Used as passed and may be null. In that case no search result is marked as a friend.
   */
  private final List<EaseUser> _myFriends;
  /**
   * Holds the search result objects themselves, so later contains checks match these instances.
   */
  private List<User> _friendsInSearch;
  private List<User> _usersInRequest;
  private OnDoAddClickListener _listener;

  public FriendSearchAdapter(OnDoAddClickListener listener, List<EaseUser> myFriends) {
    _listener = listener;
    _myFriends = myFriends;
    _friendsInSearch = new ArrayList<>();
    _usersInRequest = new ArrayList<>();
  }

  public void setData(List<User> users) {
    _lUsers.clear();
    _lUsers.addAll(users);
    _usersInRequest.clear();
    // Both sets are cleared on each new search, so requests marked through setUserAdded are
    // forgotten once new results arrive.
    _friendsInSearch.clear();
    if (_lUsers != null && _myFriends != null) {
      for (User user : _lUsers) {
        for (EaseUser friend : _myFriends) {
          // A friend's username is compared with the user id written as decimal text. For example,
          // id 42 matches username "42".
          if (friend.getUsername().equals("" + user.getUser_id())) {
            _friendsInSearch.add(user);
            // Stops at the first matching friend, so each result is added at most once per
            // setData.
            break;
          }
        }
      }
    }
    notifyDataSetChanged();
  }

  public void setUserAdded(User user) {
    // No duplicate check. Adding the same user twice changes nothing visible, because only
    // contains is used.
    _usersInRequest.add(user);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return _lUsers.size();
  }

  @Override
  public Object getItem(int position) {
    return _lUsers.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.adapter_friend_request, parent, false);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    holder.update(_lUsers.get(position));
    return convertView;
  }

  private boolean isMe(User user) {
    // Compares the row user's id with the id of User.getHost().
    return User.getHost().getUser_id() == (user.getUser_id());
  }

  private boolean isFriend(User user) {
    // Relies on User equality. The instances added in setData come from the same list the rows
    // show, so they match.
    return _friendsInSearch.contains(user);
  }

  private boolean isRequested(User user) {
    // setUserAdded must receive a user equal to the row's user for that row to switch to the
    // requested state.
    return _usersInRequest.contains(user);
  }

  private class ViewHolder implements View.OnClickListener {
    private final ImageView _ivAvatar;
    private final TextView _tvNick, _tvSign, _btnAccept;
    private User _user;

    public ViewHolder(View convertView) {
      _ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
      _tvNick = (TextView) convertView.findViewById(R.id.tv_nickname);
      _tvSign = (TextView) convertView.findViewById(R.id.tv_sign);
      _btnAccept = (TextView) convertView.findViewById(R.id.btn_accept);
    }

    public void update(User user) {
      _user = user;
      ImageDisplay.showUrlAdjustView(_ivAvatar, user.getAvatar());
      _tvNick.setText(user.getNickname());
      _tvSign.setText(user.getSelf_intro());
      // Order matters: the host check wins over friend, and friend wins over requested. Each
      // branch resets visibility, because a recycled row may have been hidden for the host.
      if (isMe(user)) {
        _btnAccept.setVisibility(View.INVISIBLE);
      } else if (isFriend(user)) {
        _btnAccept.setVisibility(View.VISIBLE);
        _btnAccept.setBackground(null);
        _btnAccept.setText(R.string.already_friend);
        _btnAccept.setTextColor(Color.LTGRAY);
        _btnAccept.setOnClickListener(null);
      } else if (isRequested(user)) {
        _btnAccept.setVisibility(View.VISIBLE);
        _btnAccept.setBackground(null);
        _btnAccept.setText(R.string.already_request);
        _btnAccept.setTextColor(Color.LTGRAY);
        _btnAccept.setOnClickListener(null);
      } else {
        _btnAccept.setVisibility(View.VISIBLE);
        _btnAccept.setBackgroundResource(R.drawable.shape_round_rect_red);
        _btnAccept.setText(R.string.add);
        _btnAccept.setTextColor(Color.WHITE);
        _btnAccept.setOnClickListener(this);
      }
    }

    @Override
    public void onClick(View v) {
      // Checks again at tap time. This keeps a user who became a friend or requested after the row
      // was drawn from being reported.
      if (!isFriend(_user) && !isRequested(_user)) {
        _listener.onDoAddClick(_user);
      }
    }
  }

  public interface OnDoAddClickListener {
    void onDoAddClick(User user);
  }
}
