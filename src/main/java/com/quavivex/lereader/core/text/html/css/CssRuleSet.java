/*
 * Declaration block shared by one or more selectors. CssParser builds it from parsed declarations
 * and adds one CssRule per selector, and each rule points back here so a matched rule can reach
 * its attributes.
 */
package com.quavivex.lereader.core.text.html.css;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 一组选择器共用的声明块，如 "h1, .title { color: red }"；每个选择器是一条规则。
 */
public class CssRuleSet {
    private final ArrayList<CssRule> rules = new ArrayList<CssRule>();
    private final ArrayList<CssAttribute> attributes;

    CssRuleSet(ArrayList<CssAttribute> attributes) {
        this.attributes = attributes;
    }

    void addRule(String selector) {
        rules.add(new CssRule(selector, this));
    }

    public List<CssRule> getRules() {
        return rules;
    }

    public Collection<CssAttribute> getAttributes() {
        return attributes;
    }
}
