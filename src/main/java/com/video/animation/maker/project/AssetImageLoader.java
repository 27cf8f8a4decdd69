/*
 * Decodes a bitmap from a file in the app's assets, joining the folder and the name with a slash.
 * It returns null when opening or decoding fails. Every path closes the stream and ignores errors
 * on close.
 */
package com.video.animation.maker.project;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetImageLoader {
    public static Bitmap loadAssetBitmap(Context context, String assetsDir, String assetName, BitmapFactory.Options opts) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            try {
                // With assetsDir "frames" and assetName "a.png" the asset path is "frames/a.png".
                // A missing asset throws here, is logged in the catch below, and makes the method
                // return null.
                inputStream = assetManager.open(assetsDir + "/" + assetName);
                // decodeStream itself returns null for data it cannot decode, so null also stands
                // for unreadable content. A null opts uses the decoder defaults.
                bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            } catch (Exception e2) {
                Log.e("Assets", "getAssetImage()", e2);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e3) {
                    }
                }
            }
            return bitmap;
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e4) {
                }
            }
            throw th;
        }
    }
}
