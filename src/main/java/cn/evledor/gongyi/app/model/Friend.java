/*
 * Carries one contact's chat-service username, nickname, avatar address and index letter through
 * getters and setters that don't check anything. Nothing is derived, so each field stays null
 * until its setter runs.
 */
package cn.evledor.gongyi.app.model;

public class Friend {

    private String emUsername;
    private String emNickname;
    private String emAvatarUrl;
    /**
     * The index letter is a String, so this class doesn't limit it to one character.
     */
    private String emIndexLetter;

    public String getEmUsername() {
        return emUsername;
    }

    public void setEmUsername(String emUsername) {
        this.emUsername = emUsername;
    }

    public String getEmNickname() {
        return emNickname;
    }

    public void setEmNickname(String emNickname) {
        this.emNickname = emNickname;
    }

    public String getEmAvatarUrl() {
        return emAvatarUrl;
    }

    public void setEmAvatarUrl(String emAvatarUrl) {
        this.emAvatarUrl = emAvatarUrl;
    }

    public String getEmIndexLetter() {
        return emIndexLetter;
    }

    public void setEmIndexLetter(String emIndexLetter) {
        this.emIndexLetter = emIndexLetter;
    }

}
