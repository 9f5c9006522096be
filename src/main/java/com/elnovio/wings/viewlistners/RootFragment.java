/*
 * Fragment that handles back presses by delegating to FragmentBackStackHandler over its own child
 * fragments.
 */
package com.elnovio.wings.viewlistners;

import android.support.v4.app.Fragment;

public class RootFragment extends Fragment implements BackPressHandler {

	public RootFragment() {
	}

	@Override
	public boolean handleBackPress() {
		return new FragmentBackStackHandler(this).handleBackPress();
	}
}
