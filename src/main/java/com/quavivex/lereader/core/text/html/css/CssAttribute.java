/*
 * Immutable name/value pair for one declaration; parseDeclarations creates it with a lowercased
 * name and trimmed parts.
 */
package com.quavivex.lereader.core.text.html.css;

/**
 * 一条样式声明：属性名（小写）和值。
 */
public class CssAttribute {
    private final String name;
    private final String value;

    public CssAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
