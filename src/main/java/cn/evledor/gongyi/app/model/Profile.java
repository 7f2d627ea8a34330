/*
 * Read-only Gson model where self_intro keeps its JSON key as its name, sex and age are 0 when
 * absent, and hours stays a string.
 */
package cn.evledor.gongyi.app.model;

/**
 * Profile part of a user record as the backend sends it (Gson field names).
 */
public class Profile {

    private String avatar;
    private int sex;
    private int age;
    private String self_intro;
    private String hours;

    public String getAvatar() {
        return avatar;
    }

    public int getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public String getSelf_intro() {
        return self_intro;
    }

    public String getHours() {
        return hours;
    }
}
