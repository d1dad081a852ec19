/*
 * A FragmentStatePagerAdapter over a caller-supplied fragment list and title array. setFragments
 * must run before the pager asks for items or count, and setTitles must run before it asks for
 * titles.
 */
package app.mall;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments;
    private String[] titles;
    private LayoutInflater inflater;

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        // Returns the fragment held in the list, so the same instance is handed back for a
        // position each time.
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        Fragment fragment = null;
        // Any failure is passed on to the caller with its cause attached.
        try {
            fragment = (Fragment) super.instantiateItem(container, position);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to instantiate page " + position, e);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles wrap by modulo. For example, with 3 titles, position 4 shows titles[1]. An empty
        // array throws ArithmeticException.
        return titles[position % titles.length];
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    /**
     * The list is kept by reference as passed.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }
}
