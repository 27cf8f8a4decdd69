/*
 * Broadcasts the PROJECT_MODIFIED action through the given Context so registered receivers can
 * react to a project change; the intent carries no extras.
 */
package com.video.animation.maker.database;

import android.content.Context;
import android.content.Intent;

public class ProjectNotifier
{

    //Base notification functions .........................................................................

    public static void notifyProjectModified(Context context)
    {
        
        Intent modifiendIntent = new Intent("com.video.animation.maker.action.PROJECT_MODIFIED");
        context.sendBroadcast(modifiendIntent);
    }

}
