// Stand-in for the banner library's click listener: told the index of the tapped page.
package listener;

public interface OnBannerClickListener {

    void onBannerClick(int position);
}
