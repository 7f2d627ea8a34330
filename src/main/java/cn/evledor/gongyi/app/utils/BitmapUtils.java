/*
 * Writes a bitmap to disk in one call: it creates the folder if needed, picks PNG or JPEG from the
 * extension and returns the absolute path.
 */
package cn.evledor.gongyi.app.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap 工具类
 */
public class BitmapUtils {

    /**
     * 保存图片到 dir/fileName.ext，png 之外的扩展名按 JPEG 压缩
     *
     * @return 保存后的文件路径
     */
    public static String saveBitmap(Bitmap bitmap, String dir, int quality, String fileName, String ext) throws IOException {
        File d = new File(dir);
        if (!d.exists() && !d.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(d, fileName + "." + ext);
        // The match ignores case, so "PNG" also gives PNG, while any other extension, such as
        // "webp", gets JPEG bytes under that name.
        Bitmap.CompressFormat format = "png".equalsIgnoreCase(ext) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = new FileOutputStream(file);
        // The stream is closed in finally, so it is released even when compress reports failure.
        try {
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("compress failed");
            }
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
