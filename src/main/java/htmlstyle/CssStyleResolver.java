package htmlstyle;

import android.text.TextUtils;

import com.quavivex.lereader.core.text.TaskQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * {@code CssStyleResolver} is responsible for resolving CSS styles for HTML
 * text. It loads the style sheets through a StyleSheetLoader, parses them
 * using a CssParser, then stores simple rules in a hash table keyed by their
 * selector and keeps complex rules in a list that is matched against the
 * element path. Matched rules are sorted by specificity before their
 * attributes are merged.
 * 
 */
public class CssStyleResolver implements StyleResolver {
	private static final String defaultKey = "a";

	private HashMap<String, com.quavivex.lereader.core.text.html.css.CssRule> rulesByKey = new HashMap<String, com.quavivex.lereader.core.text.html.css.CssRule>();
	private ArrayList<com.quavivex.lereader.core.text.html.css.CssRule> universalRules = new ArrayList<com.quavivex.lereader.core.text.html.css.CssRule>();

	/**
	 * Sorts ascending by specificity, so attributes of more specific rules are added later. A null
	 * rule compares equal to anything.
	 */
	private class SpecificityComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return compareSpecificity((com.quavivex.lereader.core.text.html.css.CssRule) o1, (com.quavivex.lereader.core.text.html.css.CssRule) o2);
		}

		public int compareSpecificity(com.quavivex.lereader.core.text.html.css.CssRule rule1,
				com.quavivex.lereader.core.text.html.css.CssRule rule2) {
			return rule1 != null && rule2 != null ? rule1.getSpecificity() - rule2.getSpecificity() : 0;
		}
	};

	public interface StyleSheetLoader {
		public String load(String styleSheet);
	}

	private StyleSheetLoader resourceLoader;

	public CssStyleResolver(StyleSheetLoader loader) {
		resourceLoader = loader;
	}

	/**
	 * 加载样式
	 * 
	 * @param styleSheets
	 */
	@Override
	public void loadStyleSheets(ArrayList<String> styleSheets) {
		// With no loader or no sheets, previously loaded rules are kept. Otherwise they are all
		// replaced.
		if (resourceLoader == null || styleSheets == null
				|| styleSheets.isEmpty() == true) {
			return;
		}

		rulesByKey.clear();
		universalRules.clear();

		// One failing sheet ends loading. Rules from earlier sheets remain and later sheets are
		// skipped.
		try {
			for (String path : styleSheets) {
				String data = resourceLoader.load(path);
				ArrayList<com.quavivex.lereader.core.text.html.css.CssRuleSet> sets = com.quavivex.lereader.core.text.html.css.CssParser.parse(data);
				for (com.quavivex.lereader.core.text.html.css.CssRuleSet s : sets) {
					for (com.quavivex.lereader.core.text.html.css.CssRule r : s.getRules()) {
						// Complex rules have to be matched against the whole element path. Simple
						// rules are indexed by their string form, which must match the keys built
						// in resolve().
						if (r.isComplex() == true) {
							universalRules.add(r);
						} else {
							// A later rule with the same key replaces an earlier one.
							rulesByKey.put(r.toString(), r);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据路径，获取对应样式的Attributes
	 * 
	 * @param elements
	 * @return
	 */
	@Override
	public List<com.quavivex.lereader.core.text.html.css.CssAttribute> resolve(List<HtmlParser.TagElement> elements) {
		TaskQueue<com.quavivex.lereader.core.text.html.css.CssAttribute> set = new TaskQueue<com.quavivex.lereader.core.text.html.css.CssAttribute>();
		// Null or empty input gives an empty result, never null.
		if ((elements == null) || (elements.isEmpty() == true))
			return set;

		ArrayList<com.quavivex.lereader.core.text.html.css.CssRule> mRules = new ArrayList<com.quavivex.lereader.core.text.html.css.CssRule>();

		// I 获取地址链最优先节点，一般是最后一个节点
		HtmlParser.TagElement element = elements.get(elements.size() - 1);
		com.quavivex.lereader.core.text.html.css.CssRule cssRule = null;

		// I 查询class类型的样式规则
		if ( null != (cssRule = rulesByKey.get("." + element.getClassName())) ) {
			mRules.add(cssRule);
		}

		// I 查询id类型的样式规则
		if ( null != (cssRule = rulesByKey.get("#" + element.getId())) ) {
			mRules.add(cssRule);
		}

		// I 查询tag类型的样式规则
		String tagName = element.getTagName();
		// The tag is trimmed and upper-cased, so tag rules match only if their key is stored
		// upper-case.
		if (TextUtils.isEmpty(tagName) == false && null != ( cssRule = rulesByKey.get(tagName.trim().toUpperCase()) )) {
			mRules.add(cssRule);
		}

		// I 查询复杂地址链的样式规则
		for (com.quavivex.lereader.core.text.html.css.CssRule cssStyleRule : universalRules) {
			cssStyleRule = cssStyleRule.matches(elements) ? cssStyleRule : null;
			if (cssStyleRule != null) {
				mRules.add(cssStyleRule);
			}
		}

		// The sort is stable, so rules of equal specificity keep the order class, id, tag, then
		// complex rules in load order.
		Collections.sort(mRules, new SpecificityComparator());
		for (com.quavivex.lereader.core.text.html.css.CssRule r : mRules) {
			// Attributes of higher-specificity rules come later in the result.
			set.addAll(r.getStyle().getAttributes());
		}

		return set;
	}

}
