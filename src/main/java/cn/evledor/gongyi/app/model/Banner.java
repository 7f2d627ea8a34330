/*
 * Read-only Gson model: both fields come from the JSON and have no setters.
 */
package cn.evledor.gongyi.app.model;

/**
 * A welfare banner: the image shown in the carousel and the page it links to.
 */
public class Banner {

    private String thumb;
    private String url;

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }
}
