package com.video.animation.maker;

import android.support.v4.app.Fragment;

/**
 * Base class for fragments in this app.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Returns false by default; subclasses return true to claim the back press.
     */
    public boolean interceptsBack() {
        return false;
    }
}
