/*
 * Holds a group's summary: id, creation time, official flag, name, member count, description and
 * chat-service group id. Each field sits behind a getter and setter that check nothing. Unlike
 * DetailGroup, it has no owner or member list.
 */
package cn.evledor.gongyi.app.model;

public class SimpleGroup {

	private int id;
	private String created_at;
	/**
	 * This flag is an int with no enforced range.
	 */
	private int is_official;
	private String name;
	private int user_count;
	private String description;
	/**
	 * The group id is stored as given and stays null until set.
	 */
	private String easemob_group_id;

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

}
