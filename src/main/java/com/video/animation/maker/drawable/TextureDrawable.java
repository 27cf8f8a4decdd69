/*
 * Decodes a drawable resource into a bitmap and tiles it with REPEAT. tileMode 0 repeats both
 * ways, 1 repeats only horizontally and 2 only vertically; any other value sets no tile mode.
 */
package com.video.animation.maker.drawable;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class TextureDrawable extends BitmapDrawable
{
    public TextureDrawable(Resources resources, int drawableRes, int tileMode)
    {
        super(resources, BitmapFactory.decodeResource(resources, drawableRes));

        if(0 == tileMode)
        {
            setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        else if(1 == tileMode)
        {
            setTileModeX(Shader.TileMode.REPEAT);
        }
        else if(2 == tileMode)
        {
            setTileModeY(Shader.TileMode.REPEAT);
        }

        setDither(true);
    }
}
