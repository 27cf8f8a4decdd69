/*
 * Reports availability as the opposite of the unlocked preference flag.
 */
package com.video.animation.maker.state;

import com.video.animation.maker.prefs.UnlockerPrefs;

public class StateCheck {

    public static boolean isAvailable() {
        return !UnlockerPrefs.isUnlocked();
    }
}
