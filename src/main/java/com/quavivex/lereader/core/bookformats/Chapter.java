/*
 * Holds a chapter's bytes by reference: getData returns the same array it was given, so changes
 * made by either side show through.
 */
package com.quavivex.lereader.core.bookformats;

/**
 * 电子书中的一个章节文件（未解密的原始字节）
 */
public class Chapter {
    private final byte[] data;

    public Chapter(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
