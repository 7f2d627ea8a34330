/*
 * Holds one group's full record: the same id, creation time, official flag, name, member count,
 * description and chat-service group id as SimpleGroup, plus an owner and a member list. Each
 * field sits behind a plain getter and setter pair. No setter checks or copies its argument, so
 * the list given to setMembers is the same object getMembers returns.
 */
package cn.evledor.gongyi.app.model;

import java.util.List;

public class DetailGroup {

	private int id;
	/**
	 * The creation time stays a raw string, and nothing here parses or checks its format.
	 */
	private String created_at;
	/**
	 * This flag is an int rather than a boolean, and no range is enforced, so any value the setter
	 * receives is kept.
	 */
	private int is_official;
	private String name;
	private int user_count;
	private String description;
	private String easemob_group_id;
	private Member owner;
	private List<Member> members;

    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return id;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
    public String getCreated_at() {
        return created_at;
    }

    public void setIs_official(int is_official) {
        this.is_official = is_official;
    }
    public int getIs_official() {
        return is_official;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

    public void setUser_count(int user_count) {
        this.user_count = user_count;
    }
    public int getUser_count() {
        return user_count;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    public String getDescription() {
        return description;
    }

    public void setEasemob_group_id(String easemob_group_id) {
        this.easemob_group_id = easemob_group_id;
    }
    public String getEasemob_group_id() {
        return easemob_group_id;
    }

    public void setOwner(Member owner) {
        this.owner = owner;
    }
    public Member getOwner() {
        return owner;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }
    public List<Member> getMembers() {
        return members;
    }

}
