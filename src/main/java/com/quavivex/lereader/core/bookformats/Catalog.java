/*
 * A mutable table-of-contents node. index gives its position in reading order, parent and level
 * place it in a tree, and expanded records whether its children are shown. Only setters fill it,
 * and none of them checks that the start offset is not past the end or that level agrees with the
 * parent chain.
 */
package com.quavivex.lereader.core.bookformats;

/**
 * 目录项。CatalogItem 把章节标题存放在 url、把章节路径存放在 title 中读取。
 */
public class Catalog {
    private boolean expanded;
    private Catalog parent;
    private int index;
    private String title;
    private String url;
    /**
     * The offsets are boxed so that null can mean not yet known, unlike index and level, which
     * default to 0.
     */
    private Integer startOffset;
    private Integer endOffset;
    private Integer offset;
    private int level;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public Catalog getParent() {
        return parent;
    }

    public void setParent(Catalog parent) {
        this.parent = parent;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(Integer startOffset) {
        this.startOffset = startOffset;
    }

    public Integer getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(Integer endOffset) {
        this.endOffset = endOffset;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
