/*
 * Derives an age in whole years and a yyyy-MM-dd birthdate string from a birthday Date; a null
 * birthday gives 0 and null.
 */
package cn.evledor.gongyi.app.utils;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class UserUtils {

    private static int dayArr[];
    private static String[] solarArr;

    /**
     * 根据生日计算年龄
     *
     * @param birthday 生日
     * @return 年龄
     */
    public static int getAge(Date birthday) {
        int age;
        if (birthday == null) {
            age = 0;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthday);

            Calendar now = Calendar.getInstance();
            age = now.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);

            int nowMonth = now.get(Calendar.MONTH) + 1;
            int birthdayMonth = calendar.get(Calendar.MONTH) + 1;

            // Takes back the year already counted when this year's birthday is still ahead, e.g.
            // born on 20 May and checked on 19 May 24 years later: 24 − 1 = 23.
            if (nowMonth < birthdayMonth
                    || (nowMonth == birthdayMonth && now.get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
        }

        return age;
    }

    public static String getBirthdate(Date birthday) {
        if (birthday == null) return null;
        return DateFormat.format("yyyy-MM-dd", birthday).toString();
    }
}
