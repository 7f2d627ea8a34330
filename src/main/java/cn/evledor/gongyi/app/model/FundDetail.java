/*
 * Read-only Gson model of one fund's details, where every field but id is a raw string, so time
 * and money arrive unparsed.
 */
package cn.evledor.gongyi.app.model;

/**
 * Details of a welfare fund. description is HTML; money is the fixed donation in whole yuan.
 */
public class FundDetail {

    private int id;
    private String title;
    private String time;
    private String brief;
    private String usage;
    private String description;
    /**
     * A string such as "50", so callers convert it before any arithmetic.
     */
    private String money;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getBrief() {
        return brief;
    }

    public String getUsage() {
        return usage;
    }

    public String getDescription() {
        return description;
    }

    public String getMoney() {
        return money;
    }
}
