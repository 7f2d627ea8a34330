/*
 * Read-only Gson model where duration and created_at are kept as sent strings, so any hour sum or
 * date display must parse them first.
 */
package cn.evledor.gongyi.app.model;

/**
 * A recorded volunteer activity (time sheet): title, duration in hours, content and creation time.
 */
public class WelfareActivity {

    private String title;
    private String duration;
    private String content;
    private String created_at;

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public String getContent() {
        return content;
    }

    public String getCreated_at() {
        return created_at;
    }
}
