// Stand-in for the chat UI kit (EaseUI): a chat group as the conversation list shows it.
package com.hyphenate.easeui.domain;

public class EaseGroup {

    private String id;
    private String name;
    private String description;
    private int user_count;
    private String created_at;
    private int is_official;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUser_count(int user_count) {
        this.user_count = user_count;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setIs_official(int is_official) {
        this.is_official = is_official;
    }
}
