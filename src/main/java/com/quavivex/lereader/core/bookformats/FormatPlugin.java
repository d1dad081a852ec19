/*
 * The contract a book format implements: metadata, ordered chapter ids, chapter bytes by id,
 * catalog entries matching those ids, and resources looked up by path.
 */
package com.quavivex.lereader.core.bookformats;

import com.quavivex.lereader.core.bookformats.epub.EpubResource;

import java.util.ArrayList;
import java.util.List;

/**
 * 电子书格式插件：读取章节、目录与资源
 */
public interface FormatPlugin {

    Metadata getMetadata();

    /** 按阅读顺序排列的章节 id */
    List<String> getChapterIds();

    Chapter getChapter(String chapterId);

    /** 与 getChapterIds 一一对应的目录 */
    ArrayList<Catalog> getCatalogs();

    EpubResource getResource(String href);

    /**
     * Filled in by the plugin; both fields are public and mutable.
     */
    class Metadata {
        public String bookId;
        /** 书中资源是否经过加密 */
        public boolean encrypted;
    }
}
