/*
 * Shows one Fragment at a time inside a FrameLayout container and hides the previously shown one
 * instead of removing it, so created fragments keep their state. showPage first looks for an
 * existing fragment by a tag built from the container id and the item id. It creates and adds a
 * fragment only when none is found, and records it in a list indexed by position. saveState writes
 * the current position and every recorded fragment into a Bundle; restoreState reads them back,
 * marks the fragment at the saved position as current and hides the others.
 */
package com.quavivex.android.ILYReader.base;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** <code>FragmentFrameAdapter</code>使用一个<code>FrameLayout</code>容器, 同时只显示一个<code>Fragment</code>,
 * 其余已创建的<code>Fragment</code>被隐藏.
 */
public abstract class FragmentFrameAdapter extends FragmentFrameLayout.FragmentAdapter {

	/**
	 * Bundle keys are this prefix plus the position, for example "FrameAdapter3" for position 3;
	 * restoreState parses the digits after the prefix back into the position.
	 */
	private static final String KEY_PREFIX = "FrameAdapter";

	/**
	 * The index is the page position; positions never shown hold null, so saveState and
	 * restoreState skip them.
	 */
	private List<Fragment> fragments;

	public FragmentFrameAdapter(FragmentManager fm) {
		super(fm);
		fragments = new ArrayList<Fragment>();
	}

	@Override
	public void showPage(FrameLayout container, int position) {
		// Showing the page that is already current does nothing, which avoids an empty
		// transaction.
		if (currentPosition == position) {
			return;
		}

		FragmentTransaction ft = fragmentManager.beginTransaction();
		if (currentFragment != null) {
			ft.hide(currentFragment);
			currentFragment.setMenuVisibility(false);
			currentFragment.setUserVisibleHint(false);
		}

		long itemId = getItemId(position);
		String tag = makeFragmentTag(container.getId(), itemId);
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			ft.show(fragment);

		} else {
			fragment = createFragment(position);
			// Pads with nulls so set(position) cannot go out of range: with size 1 and position 3,
			// three nulls are added first.
			while (fragments.size() <= position) {
				fragments.add(null);
			}
			fragments.set(position, fragment);
			ft.add(container.getId(), fragment, makeFragmentTag(container.getId(), itemId));
		}

		if (fragment != null) {
			fragment.setMenuVisibility(true);
			fragment.setUserVisibleHint(true);
		}

		currentFragment = fragment;
		currentPosition = position;

		ft.commitAllowingStateLoss();
		// Runs the commit now, so the fragment is attached or shown before showPage returns.
		fragmentManager.executePendingTransactions();
	}

	@Override
	public Parcelable saveState() {
		Bundle bundle = new Bundle();
		bundle.putInt("currentPosition", currentPosition);
		for (int i = 0; i < fragments.size(); i++) {
			Fragment f = fragments.get(i);
			if (f != null) {
				String key = KEY_PREFIX + i;
				fragmentManager.putFragment(bundle, key, f);
			}
		}
		return bundle;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			currentPosition = bundle.getInt("currentPosition");
			for (String key : bundle.keySet()) {
				if (key.startsWith(KEY_PREFIX)) {
					int position = Integer.parseInt(key.substring(KEY_PREFIX.length()));
					Fragment f = fragmentManager.getFragment(bundle, key);
					if (f != null) {
						while (fragments.size() <= position) {
							fragments.add(null);
						}
						f.setMenuVisibility(position == currentPosition);
						fragments.set(position, f);
					}
				}
			}

			// 隐藏当前位置以外的Fragment
			FragmentTransaction ft = fragmentManager.beginTransaction();
			for (int i = 0; i < fragments.size(); i++) {
				Fragment f = fragments.get(i);
				if (f != null) {
					if (i == currentPosition) {
						currentFragment = f;
					} else {
						ft.hide(f);
						f.setMenuVisibility(false);
						f.setUserVisibleHint(false);
					}
				}
			}
			ft.commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
	}
}
