package com.elnovio.wings.ui;

import android.support.v4.app.Fragment;

/**
 * Placeholder fragment with no view of its own.
 */
public class EmptyFragment extends Fragment {
    public EmptyFragment() {
        // Required empty public constructor
    }
}
