/*
 * Singleton that converts simplified Chinese to traditional through opencc4j; null and empty input
 * come back unchanged without calling the library.
 */
package converter;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

/**
 * 简体转繁体（opencc4j 词典）
 */
public class TextConverter {
    private static final TextConverter instance = new TextConverter();

    public static TextConverter getInstance() {
        return instance;
    }

    public String convert(String text) throws IOException {
        return text == null || text.isEmpty() ? text : ZhConverterUtil.toTraditional(text);
    }
}
