/*
 * Computes MD5 digests and renders the 16 digest bytes as a 32-character lowercase hex string.
 */
package app.util;

import java.security.MessageDigest;

public final class Md5Util {

    public static String md5(String string) {
        return md5Hex(string.getBytes());
    }

    public static String md5Hex(byte[] data) {
        String result = null;
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(data);

            byte[] b = messageDigest.digest();
            char[] str = new char[32];
            for (int i = 0, k = 0; i < 16; i++) {
                byte byte0 = b[i];
                // byte0 is sign-extended to int, so the mask keeps just the high nibble; byte 0xAB
                // (-85) gives 'a' then 'b'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            result = new String(str);
        } catch (Exception exception) {}
        // Stays null when getInstance or the digest throws.
        return result;
    }
}
