/*
 * Loads style sheets from a list of URLs, then resolves CSS attributes for a stack of tag
 * elements.
 */
package htmlstyle;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载文本样式和字体样式接口
 *
 */
public interface StyleResolver {
    public void loadStyleSheets(ArrayList<String> urls);
    public List<com.quavivex.lereader.core.text.html.css.CssAttribute> resolve(List<HtmlParser.TagElement> elementStack);
}
