/*
 * Opens a store page in whatever app handles a view intent, and shows a toast instead when no such
 * app exists.
 */
package com.video.animation.maker.market;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class MarketLauncher {

    public static void openMarketPage(final Context context) {
        String path;
        // store selection is fixed at build time; 1 would select the Amazon link
        switch (0) {
            case 1: {
                path = "http://www.amdsfsdfsdfsdfazon.com/gp/mas/dl/android?p=com.video.animation.maker.unlocker";
                break;
            }

            default:
                path = "https://play.googdfsdfsdfsdle.com/store/apps/details?id=com.video.animation.maker.unlocker";
        }
        Uri uri = Uri.parse(path);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets a non-Activity context start the intent, and NO_HISTORY keeps the store
        // screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // Only a missing handler is caught; any other exception from startActivity propagates to
        // the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No market available!", Toast.LENGTH_LONG).show();
        }
    }

}
