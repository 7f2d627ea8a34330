/*
 * Holds one scanned folder's data for the image picker, filled through setters and read through
 * getters. No check links the fields, so count, firstImagePath and imagePaths agree only if the
 * caller sets them together.
 */
package cn.evledor.gongyi.app.content.imagepicker;

import java.io.File;
import java.util.List;

/**
 * A directory holding images, as found by the picker's scan, with the paths picked in it.
 */
public class ImageFolder {

    /**
     * Full directory path, read only through getName, which throws a NullPointerException while
     * this is still null.
     */
    private String dir;
    private String firstImagePath;
    private String[] imagePaths;
    private long lastModified;
    private int count;
    /* null until the first pick in this folder */
    private List<String> selectedInThisFolder;

    public void setDir(String dir) {
        this.dir = dir;
    }

    /**
     * The last segment of dir, e.g. "Camera" for /sdcard/DCIM/Camera.
     */
    public String getName() {
        return new File(dir).getName();
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it show up here too.
     */
    public String[] getImagePaths() {
        return imagePaths;
    }

    public void setImagePaths(String[] imagePaths) {
        this.imagePaths = imagePaths;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The same list instance that was set, not a copy.
     */
    public List<String> getSelectedInThisFolder() {
        return selectedInThisFolder;
    }

    public void setSelectedInThisFolder(List<String> selectedInThisFolder) {
        this.selectedInThisFolder = selectedInThisFolder;
    }
}
