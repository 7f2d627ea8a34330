/*
 * Static helpers for MD5 hashing, phone checks, index letters and null-or-empty tests, holding no
 * state beyond the compiled phone pattern and the bound table.
 */
package cn.evledor.gongyi.app.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * Example: 13812345678 matches, while 12812345678 and any 10- or 12-digit string do not.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * The first character of each pinyin initial A..Z in Chinese collation order; "#" marks an
     * initial no syllable starts with.
     */
    private static final String[] PINYIN_BOUNDS = {"阿", "芭", "擦", "搭", "蛾", "发", "噶", "哈", "#",
            "击", "喀", "垃", "妈", "拿", "哦", "啪", "期", "然", "撒", "塌", "#", "#", "挖", "昔", "压", "匝"};

    /**
     * @return 32 位小写十六进制 MD5
     */
    public static String md5_32(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // The mask turns a signed byte into 0..255, so byte -1 prints as ff and byte 10 as
                // 0a, always two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // MD5 and UTF-8 are required on every Java platform, so this only rethrows checked
            // exceptions as unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 是否为 11 位中国大陆手机号
     */
    public static boolean isValidMobile(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    /**
     * 获取索引字母：英文取首字母大写，汉字取拼音首字母，其余（含空）返回 "#"
     */
    public static String getFirstLetter(String name) {
        if (TextUtils.isEmpty(name)) return "#";
        char c = name.charAt(0);
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return String.valueOf(Character.toUpperCase(c));
        }
        if (Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) return "#";
        Collator collator = Collator.getInstance(Locale.CHINA);
        String s = String.valueOf(c);
        String letter = "#";
        // Walks the bounds in order, keeping the last one that c collates at or after and stopping
        // at the first above it. For example, if bound 12 is the last one not above c, the letter
        // is 'A'+12, which is 'M'. Skipped "#" slots mean I, U and V are never returned.
        for (int i = 0; i < PINYIN_BOUNDS.length; i++) {
            if (PINYIN_BOUNDS[i].equals("#")) continue;
            if (collator.compare(s, PINYIN_BOUNDS[i]) >= 0) {
                letter = String.valueOf((char) ('A' + i));
            } else {
                break;
            }
        }
        return letter;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
