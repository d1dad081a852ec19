/*
 * Hashes strings to lowercase hex MD5 for request signatures and password digests. Also encrypts
 * or decrypts bytes and streams with AES in ECB mode, using the MD5 of a text key as the 128-bit
 * key. The sign and encode overloads are thin wrappers around encrypt(String). The byte-array
 * methods return null on any failure, while the stream method reports failure as IOException.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求签名、密码摘要与书籍内容加解密
 */
public final class SignUtils {

    private static final String CIPHER = "AES/ECB/PKCS5Padding";

    private SignUtils() {}

    /** 参数签名：content 与 key 相连后取 MD5（有的调用方传空 key） */
    public static String sign(String content, String key) {
        // By Java string rules, a null key is appended as the text "null".
        return encrypt(content + key);
    }

    /** 参数签名（无密钥）：MD5 */
    public static String sign(String content) {
        return encrypt(content);
    }

    /** 与 sign(content, key) 相同 */
    public static String encode(String content, String key) {
        return sign(content, key);
    }

    /** 密码摘要：登录、注册、找回、修改密码都用同一个函数，同一密码得到同一个值 */
    public static String encrypt(String password) {
        try {
            // MD5 yields 16 bytes, so a result is always 32 hex characters; a null password throws
            // inside the try and yields null.
            return hex(MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    /** 与 encrypt(password) 相同 */
    public static String encode(String password) {
        return encrypt(password);
    }

    public static byte[] encrypt(byte[] data, String key) {
        try {
            // PKCS5 padding rounds the output up to the next whole 16-byte block, so 20 input
            // bytes give 32 and 16 input bytes also give 32.
            return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] decrypt(byte[] data, String key) {
        try {
            // Data whose length is not a multiple of 16, or whose padding does not check out,
            // throws here and comes back as null.
            return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static InputStream decrypt(InputStream in, String key) throws IOException {
        try {
            // Decryption happens as the returned stream is read, and closing that stream also
            // closes in.
            return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** 密钥取 MD5 的 16 字节作 AES-128 密钥 */
    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        // MD5 of the UTF-8 key gives exactly 16 bytes, which SecretKeySpec accepts as an AES-128
        // key.
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // >> binds tighter than &, so the high nibble is (b >> 4) & 0xf. The mask removes sign
            // extension, so byte 0xA5 gives "a5".
            sb.append(Character.forDigit(b >> 4 & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
