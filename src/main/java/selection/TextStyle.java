/*
 * Annotation styles, each carrying an ARGB background color int.
 */
package selection;

/**
 * 文字标注样式
 */
public enum TextStyle {
    /** 高亮（朗读、划线），半透明绿底 */
    HIGHLIGHT(0x6640AC7A);

    public final int bgColor;

    TextStyle(int bgColor) {
        this.bgColor = bgColor;
    }
}
