/*
 * Tests SignUtils. The password value sent at registration or reset must equal the one sent at
 * login, and signatures must change with the key; one made with an empty key is 32 characters.
 * Bytes encrypted with a key must decrypt to the same bytes with that key, both as an array and as
 * a stream.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class SignUtilsTest {

    @Test
    public void passwordSetByRegisterOrResetLogsInWithTheLoginValue() {
        // 注册、找回密码发送 encode(pw)，登录、修改密码发送 encrypt(pw)
        String registered = SignUtils.encode("abc123");
        assertEquals(registered, SignUtils.encrypt("abc123"));
        assertNotEquals(registered, SignUtils.encrypt("abc124"));
        // sign and the two-argument encode must produce the same value for the same data and key.
        assertEquals(SignUtils.sign("13800000000" + "2" + "K", "K"), SignUtils.encode("13800000000" + "2" + "K", "K"));
        assertNotEquals(SignUtils.sign("data", "K1"), SignUtils.sign("data", "K2"));
        assertEquals(32, SignUtils.sign("data", "").length());
    }

    @Test
    public void contentEncryptedWithAKeyDecryptsOnlyWithThatKey() throws Exception {
        byte[] text = "第一章 开始".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = SignUtils.encrypt(text, "book-key");
        assertArrayEquals(text, SignUtils.decrypt(sealed, "book-key"));
        // A wrong key does not throw. It yields bytes that differ from the original text.
        assertFalse(Arrays.equals(text, SignUtils.decrypt(sealed, "other-key")));

        // The stream form wraps the sealed input and is read byte by byte until -1, then compared
        // with the original bytes.
        InputStream in = SignUtils.decrypt(new ByteArrayInputStream(sealed), "book-key");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        assertArrayEquals(text, out.toByteArray());
    }
}
