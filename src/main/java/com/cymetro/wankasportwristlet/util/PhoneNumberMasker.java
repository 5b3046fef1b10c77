/*
 * isPhoneNumber checks the trimmed text against PHONE. maskPhoneNumber does no validation of its
 * own and needs a non-null argument.
 */
package com.cymetro.wankasportwristlet.util;

import java.util.regex.Pattern;

/**
 * 手机号打码：保留前 3 位和后 4 位，中间以 * 代替，例如 13812345678 显示为 138****5678。
 */
public class PhoneNumberMasker {

    /**
     * 可带 + 号国家码，共 7 到 15 位数字
     */
    private static final Pattern PHONE = Pattern.compile("\\+?\\d{7,15}");

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text.trim()).matches();
    }

    public static String maskPhoneNumber(String phone) {
        String number = phone.trim();
        int keepHead = 3;
        int keepTail = 4;
        // Seven characters or fewer are returned trimmed and unmasked. A leading + counts as a
        // character, so "+8613812345678" becomes "+86*******5678".
        if (number.length() <= keepHead + keepTail) {
            return number;
        }
        StringBuilder sb = new StringBuilder(number.substring(0, keepHead));
        for (int i = keepHead; i < number.length() - keepTail; i++) {
            sb.append('*');
        }
        return sb.append(number.substring(number.length() - keepTail)).toString();
    }
}
