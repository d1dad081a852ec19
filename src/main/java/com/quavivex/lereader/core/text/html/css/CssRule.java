/*
 * Compiled form of one selector. The constructor normalizes spacing around '>', splits the
 * selector into simple parts with their child-or-descendant links, sums a specificity score and
 * derives a lookup key. A lone tag, id or class gets a short key (uppercase tag, '#id' or
 * '.class'); anything else keys on its normalized text, counts as complex and is tested with
 * matches against an element path ordered outermost to innermost.
 */
package com.quavivex.lereader.core.text.html.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import htmlstyle.HtmlParser;

/**
 * 一条选择器规则。简单规则（单个标签、.class或#id）以toString为键查找，标签名为大写；
 * 其余是复杂规则（后代、子代、组合选择器），用matches对元素路径逐级匹配。
 */
public class CssRule {
    private final CssRuleSet style;
    /** 自外向内的各级简单选择器 */
    private final ArrayList<String[]> parts = new ArrayList<String[]>();
    /** parts[i]与前一级之间是否为子代关系 */
    private final ArrayList<Boolean> childOf = new ArrayList<Boolean>();
    private final String key;
    /**
     * Weighted sum over parts: id 100, class 10, tag 1; 'div.note > p' gives 11 + 1 = 12.
     */
    private int specificity;

    CssRule(String selector, CssRuleSet style) {
        this.style = style;
        // 'div>p' and 'div  >  p' both become 'div > p', so '>' is always a token of its own.
        String normalized = selector.trim().replaceAll("\\s*>\\s*", " > ").replaceAll("\\s+", " ");
        boolean child = false;
        for (String token : normalized.split(" ")) {
            if (token.equals(">")) {
                child = true;
                continue;
            }
            String[] simple = parseSimple(token);
            parts.add(simple);
            // childOf stays index-aligned with parts: one flag per simple part, set when '>' came
            // right before it.
            childOf.add(child);
            child = false;
            specificity += (simple[1] != null ? 100 : 0) + (simple[2] != null ? 10 : 0)
                    + (simple[0] != null ? 1 : 0);
        }
        String[] first = parts.isEmpty() ? new String[3] : parts.get(0);
        // 'p' gives 'P', '#x' gives '#x', '.c' gives '.c'; 'p.c' or 'div p' keep the normalized
        // text.
        if (parts.size() == 1 && count(first) == 1) {
            key = first[0] != null ? first[0].toUpperCase(Locale.US)
                    : first[1] != null ? "#" + first[1] : "." + first[2];
        } else {
            key = normalized;
        }
    }

    /** tag, id, class；"*" 和缺省部分为null */
    private static String[] parseSimple(String token) {
        // Scans once with a sentinel 0 past the end so the last piece is flushed; each '#' or '.'
        // stores the text gathered so far under the previous kind. 'p#a.b' yields {p, a, b} and
        // '*.b' yields {null, null, b}.
        String[] result = new String[3];
        int i = 0;
        int kind = 0;
        StringBuilder sb = new StringBuilder();
        while (i <= token.length()) {
            char c = i < token.length() ? token.charAt(i) : 0;
            if (c == '#' || c == '.' || c == 0) {
                if (sb.length() > 0 && !(kind == 0 && sb.toString().equals("*"))) {
                    result[kind] = sb.toString();
                }
                sb.setLength(0);
                kind = c == '#' ? 1 : 2;
            } else {
                sb.append(c);
            }
            i++;
        }
        return result;
    }

    private static int count(String[] simple) {
        int n = 0;
        for (String s : simple) {
            if (s != null) {
                n++;
            }
        }
        return n;
    }

    public int getSpecificity() {
        return specificity;
    }

    public boolean isComplex() {
        // True for anything other than exactly one part holding exactly one of tag, id or class,
        // the same test that picks the short key.
        return parts.size() != 1 || count(parts.get(0)) != 1;
    }

    public CssRuleSet getStyle() {
        return style;
    }

    /**
     * 最后一级匹配路径上的最后一个元素，前面各级依次匹配更外层的元素。
     */
    public boolean matches(List<HtmlParser.TagElement> elements) {
        // Works right to left: the last part must match the innermost element, then each earlier
        // part is looked for further out.
        int e = elements.size() - 1;
        int p = parts.size() - 1;
        if (p < 0 || e < 0 || !matches(parts.get(p), elements.get(e))) {
            return false;
        }
        while (p > 0) {
            boolean child = childOf.get(p);
            p--;
            e--;
            // '>' requires the very next outer element to match.
            if (child) {
                if (e < 0 || !matches(parts.get(p), elements.get(e))) {
                    return false;
                }
            } else {
                // Descendant link: moves outward until some element matches, so 'div p' matches
                // html, div, span, p by passing over span.
                while (e >= 0 && !matches(parts.get(p), elements.get(e))) {
                    e--;
                }
                if (e < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(String[] simple, HtmlParser.TagElement element) {
        // Tag compares ignoring case and id exactly; the class test pads both sides with spaces,
        // so 'note' matches 'a note b' but not 'notes'.
        if (simple[0] != null && !simple[0].equalsIgnoreCase(element.getTagName())) {
            return false;
        }
        if (simple[1] != null && !simple[1].equals(element.getId())) {
            return false;
        }
        if (simple[2] != null) {
            String classes = element.getClassName();
            if (classes == null || !(" " + classes + " ").contains(" " + simple[2] + " ")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the lookup key, not the selector as written.
     */
    @Override
    public String toString() {
        return key;
    }
}
