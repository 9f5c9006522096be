/*
 * Passes a back press down through a fragment's child fragments. It returns false when there is no
 * fragment or the child back stack is empty. Otherwise it asks the topmost child to handle the
 * press and pops the back stack only if the child declines.
 */
package com.elnovio.wings.viewlistners;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public final class FragmentBackStackHandler implements BackPressHandler {

	private Fragment fragment;

	public FragmentBackStackHandler(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean handleBackPress() {
		if(null == fragment) {
			return false;
		}

		int backStackCount = fragment.getChildFragmentManager().getBackStackEntryCount();
		if(0 == backStackCount) {
			return false;
		}
		FragmentManager fm  = fragment.getChildFragmentManager();
		// The last added (top) child must implement BackPressHandler, or this throws ClassCastException.
		BackPressHandler lastFragment = (BackPressHandler) fm.getFragments().get(fm.getFragments().size() - 1);
		if(!lastFragment.handleBackPress()) {
			fm.popBackStackImmediate();
		}

		// Reached only when a child back stack exists, so the press counts as consumed whether the
		// child handled it or a pop happened.
		return true;
	}
}
