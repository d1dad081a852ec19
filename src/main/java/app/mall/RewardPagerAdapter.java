/*
 * Supplies three DaShangBangFragment pages for one book, passing the book id with "1", "2" or "3"
 * by position.
 */
package app.mall;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.quavivex.android.ILYReader.base.FragmentFrameAdapter;
import com.quavivex.android.ILYReader.fragment.DaShangBangFragment;

public class RewardPagerAdapter extends FragmentFrameAdapter {

    private String bookId;

    public RewardPagerAdapter(FragmentManager fm, String  bookId) {
        super(fm);
        this.bookId = bookId;
    }

    /**
     * This constructor leaves bookId null, so every page is built with a null id.
     */
    public RewardPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getFragment(int position) {
        // Position n gets the string n+1. Any position past 2 returns null, which matches the
        // count of 3.
        if (position == 0) {
            return  DaShangBangFragment.newInstance(bookId,"1");
        } else if (position == 1) {
            return DaShangBangFragment.newInstance(bookId,"2");
        } else if (position == 2) {
            return  DaShangBangFragment.newInstance(bookId,"3");
        }
        return null;
    }


    @Override
    public int getFragmentCount() {
        return 3;
    }
}
