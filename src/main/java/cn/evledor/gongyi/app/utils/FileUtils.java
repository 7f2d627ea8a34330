/*
 * Extracts a file name by plain string cuts, without touching the file system.
 */
package cn.evledor.gongyi.app.utils;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * 取 URL 或路径的最后一段（去掉查询串）作为文件名
     */
    public static String getFileName(String urlOrPath) {
        // Example: "a/b/c.jpg?w=100" gives "c.jpg". With no slash the whole string is returned,
        // and a trailing slash gives "".
        String s = urlOrPath;
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        return s.substring(s.lastIndexOf('/') + 1);
    }
}
