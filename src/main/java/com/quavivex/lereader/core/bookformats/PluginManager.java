/*
 * One shared instance opens books. getPlugin builds an EpubPlugin for every path, whatever its
 * extension, and that constructor throws IOException when the file is not a readable epub.
 */
package com.quavivex.lereader.core.bookformats;

import com.quavivex.lereader.core.bookformats.epub.EpubPlugin;

import java.io.IOException;

/**
 * 按文件打开对应的格式插件
 */
public class PluginManager {
    private static final PluginManager instance = new PluginManager();

    public static PluginManager getInstance() {
        return instance;
    }

    /**
     * @param key 内容密钥；章节与资源由调用方用它解密
     */
    public FormatPlugin getPlugin(String path, String key) throws IOException {
        return new EpubPlugin(path);
    }
}
