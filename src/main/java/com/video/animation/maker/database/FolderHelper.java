/*
 * Groups static folder operations that each take a Context and a local path, and both are declared
 * to throw IOException.
 */
package com.video.animation.maker.database;

import android.content.Context;

import java.io.IOException;

public class FolderHelper
{

//  Static management functions

    public static void ensureFolder(Context context, String localPath) throws IOException
    {
    }

    public static void removeFolder(Context context, String localPath) throws IOException
    {
    }

}
