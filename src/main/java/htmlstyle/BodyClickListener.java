/*
 * Receives the href of a link tapped in the body text.
 */
package htmlstyle;

/**
 * 正文中链接被点击。
 */
public interface BodyClickListener {
    void onLinkClicked(String href);
}
