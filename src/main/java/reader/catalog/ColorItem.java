/*
 * Mutable holder that pairs a theme mode number with a drawable resource and a selected flag.
 */
package reader.catalog;

/**
 * 阅读背景色块：主题编号、色块图与是否选中
 */
public class ColorItem {
    public int themeMode;
    public int drawable;
    public boolean selected;

    public ColorItem(int themeMode, int drawable, boolean selected) {
        this.themeMode = themeMode;
        this.drawable = drawable;
        this.selected = selected;
    }
}
