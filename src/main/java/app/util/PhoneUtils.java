/*
 * Checks phone numbers and passwords against two precompiled regular expressions. The differently
 * named methods all delegate to isMobile or isValidPassword, and every check returns false for
 * null.
 */
package app.util;

import java.util.regex.Pattern;

/**
 * 手机号与密码格式校验
 */
public final class PhoneUtils {

    /** 11 位大陆手机号 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /** 6-32 位数字或字母 */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,32}$");

    private PhoneUtils() {}

    public static boolean isMobile(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    public static boolean isMobileNumber(String phone) {
        return isMobile(phone);
    }

    public static boolean isPhoneNumber(String phone) {
        return isMobile(phone);
    }

    public static boolean isPhoneValid(String phone) {
        return isMobile(phone);
    }

    public static boolean isValidPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public static boolean isPasswordValid(String password) {
        return isValidPassword(password);
    }
}
