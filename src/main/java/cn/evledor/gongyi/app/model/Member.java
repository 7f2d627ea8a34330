/*
 * Read-only Gson model whose nested Profile stays null when the JSON has no profile object.
 */
package cn.evledor.gongyi.app.model;

/**
 * Another user as the backend sends it: a group owner or member, or the data of a user profile
 * (Gson field names id, username, profile).
 */
public class Member {

    private int id;
    private String username;
    private Profile profile;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public Profile getProfile() {
        return profile;
    }
}
