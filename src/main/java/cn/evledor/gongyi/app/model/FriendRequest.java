/*
 * Mutable model of one request, filled through setters, with the sender kept as flat id, nickname
 * and avatar fields rather than a nested user object.
 */
package cn.evledor.gongyi.app.model;

/**
 * An incoming friend request. Status: 1 pending, 2 accepted, 3 rejected.
 */
public class FriendRequest {

    private int id;
    /**
     * Kept as the string given, with no parsing.
     */
    private String time;
    /**
     * Holds the raw code 1, 2 or 3 from the class rule, and nothing here rejects other values.
     */
    private int status;
    private int fromerId;
    private String fromerNickname;
    private String fromerAvatar;

    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setStatus(int status) {
        this.status = status;
    }
    public int getStatus() {
        return status;
    }

    public void setFromerId(int fromerId) {
        this.fromerId = fromerId;
    }
    public int getFromerId() {
        return fromerId;
    }

    public void setFromerNickname(String fromerNickname) {
        this.fromerNickname = fromerNickname;
    }
    public String getFromerNickname() {
        return fromerNickname;
    }

    public void setFromerAvatar(String fromerAvatar) {
        this.fromerAvatar = fromerAvatar;
    }
    public String getFromerAvatar() {
        return fromerAvatar;
    }
}
