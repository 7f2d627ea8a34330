/*
 * Read-only Gson model with four string fields. Unlike FundDetail it carries no id or money, and
 * time stays unparsed.
 */
package cn.evledor.gongyi.app.model;

/**
 * Details of a welfare wish. description is HTML.
 */
public class WishDetail {

    private String title;
    private String time;
    private String brief;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getBrief() {
        return brief;
    }

    public String getDescription() {
        return description;
    }
}
