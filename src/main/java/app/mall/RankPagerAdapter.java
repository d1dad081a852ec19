/*
 * Supplies two ranking pages to a FragmentFrameAdapter, each a DianjiBangFragment built from a
 * fixed code and the shared rankType.
 */
package app.mall;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.quavivex.android.ILYReader.base.FragmentFrameAdapter;
import com.quavivex.android.ILYReader.fragment.DianjiBangFragment;

/**
 * 排行榜界面Adapter
 */
public class RankPagerAdapter extends FragmentFrameAdapter {

    private int rankType;

    public RankPagerAdapter(FragmentManager fm, int rankType) {
        super(fm);
        this.rankType = rankType;
    }

    /**
     * This constructor leaves rankType at 0, Java's default for an int field.
     */
    public RankPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getFragment(int position) {
        // Positions other than 0 and 1 return null, and getFragmentCount reports 2 to match.
        if (position == 0) {
            return DianjiBangFragment.newInstance("120000", rankType);
        } else if (position == 1) {
            return DianjiBangFragment.newInstance("130000", rankType);
        }
        return null;
    }


    @Override
    public int getFragmentCount() {
        return 2;
    }
}
