/*
 * Read-only Gson model shaped like Fund: id, name and icon are filled from JSON and exposed only
 * through getters.
 */
package cn.evledor.gongyi.app.model;

/**
 * A welfare wish entry of the welfare grid: its id, name and icon URL.
 */
public class Wish {

    private int id;
    private String name;
    private String icon;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
