package com.video.animation.maker.sharing;

import android.net.Uri;

/**
 * Stand-in for the remote posting of a movie to Facebook or YouTube (the servers behind
 * ShareMediaService). It takes the media, title, message and account and answers posted; it
 * sends nothing over the network.
 */
public class MediaPoster {

    /**
     * Posts the media to the service of accountType (1 Facebook, 2 YouTube); true when posted.
     */
    public static boolean post(int accountType, Uri mediaUri, String mediaMime, String title,
                               String message, String accountName) {
        return true;
    }
}
