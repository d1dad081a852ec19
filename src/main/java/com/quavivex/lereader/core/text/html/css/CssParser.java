/*
 * Turns style sheet text into CssRuleSet objects. Comments are stripped, then the text is scanned
 * brace by brace, at-rules are skipped, and each declaration block is shared by every selector
 * listed before it. parseDeclarations does the inner step and is also reused for inline style
 * attributes.
 */
package com.quavivex.lereader.core.text.html.css;

import java.util.ArrayList;

/**
 * 样式表解析：去掉注释和@规则，把 "选择器, 选择器 { 属性: 值; ... }" 解析成规则组。
 */
public class CssParser {

    public static ArrayList<CssRuleSet> parse(String css) {
        ArrayList<CssRuleSet> result = new ArrayList<CssRuleSet>();
        if (css == null) {
            return result;
        }
        // (?s) lets the dot cross newlines so multi-line comments go; the non-greedy match stops
        // at the first closing marker.
        String text = css.replaceAll("(?s)/\\*.*?\\*/", "");
        int pos = 0;
        while (pos < text.length()) {
            int open = text.indexOf('{', pos);
            if (open < 0) {
                break;
            }
            int close = text.indexOf('}', open);
            if (close < 0) {
                // An unterminated last block runs to the end of the text.
                close = text.length();
            }
            String selectors = text.substring(pos, open).trim();
            if (selectors.startsWith("@")) {
                // 以分号结束的@规则（@charset、@import）：只跳过到分号
                int semi = text.indexOf(';', pos);
                // Only a semicolon before the next brace counts, so '@import x; p {…}' skips just
                // the import and then parses p.
                if (semi >= 0 && semi < open) {
                    pos = semi + 1;
                    continue;
                }
                // @media等嵌套块：跳过整个块
                int depth = 0;
                int i = open;
                for (; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '{') {
                        depth++;
                    } else if (c == '}' && --depth == 0) {
                        break;
                    }
                }
                pos = i + 1;
                continue;
            }
            CssRuleSet set = new CssRuleSet(parseDeclarations(text.substring(open + 1, close)));
            // Pieces left empty, such as the one after a trailing comma, are dropped.
            for (String selector : selectors.split(",")) {
                if (selector.trim().length() > 0) {
                    set.addRule(selector);
                }
            }
            result.add(set);
            pos = close + 1;
        }
        return result;
    }

    /**
     * "属性: 值; ..."，也用于元素的style属性。
     */
    public static ArrayList<CssAttribute> parseDeclarations(String block) {
        ArrayList<CssAttribute> attributes = new ArrayList<CssAttribute>();
        for (String declaration : block.split(";")) {
            int colon = declaration.indexOf(':');
            // colon > 0 skips pieces with no name, such as ':x' or the empty piece after the last
            // semicolon.
            if (colon > 0) {
                String name = declaration.substring(0, colon).trim().toLowerCase();
                // The !important marker is removed and has no effect here.
                String value = declaration.substring(colon + 1).replace("!important", "").trim();
                if (name.length() > 0 && value.length() > 0) {
                    attributes.add(new CssAttribute(name, value));
                }
            }
        }
        return attributes;
    }
}
