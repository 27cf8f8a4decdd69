/*
 * Shows a GIF inside a custom view. setGifPath decodes the file once. On API 28 and up it becomes
 * a drawable that runs its own frames and asks this view to redraw through its callback. On older
 * versions it becomes a Movie, and onDraw picks the frame from elapsed time. onDraw scales by the
 * smaller axis ratio so the whole image fits.
 */
package com.video.animation.maker.widget.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Plays a GIF file in a loop with its frame delays, scaled to fit the view and centred: from API 28
 * as the platform's animated drawable, before that as a Movie.
 */
public class GifView extends View {

    private Movie movie;
    private Drawable drawable;
    private long startTime;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setGifPath(String path) {
        // The SDK level is fixed on a device, so only one branch ever runs there and only one of
        // drawable and movie is ever set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(path)));
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                // The callback lets the drawable request redraws; verifyDrawable must accept it or
                // those requests are ignored.
                drawable.setCallback(this);
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
            } catch (IOException e) {
                // After a failed decode onDraw sees zero size and draws nothing.
                drawable = null;
            }
        } else {
            movie = Movie.decodeFile(path);
        }
        // With 0, the next draw takes its own time as the start, so a new Movie plays from its
        // first frame.
        startTime = 0;
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = drawable != null ? drawable.getIntrinsicWidth() : movie != null ? movie.width() : 0;
        int height = drawable != null ? drawable.getIntrinsicHeight() : movie != null ? movie.height() : 0;
        // Returning here avoids dividing by a zero width or height in the scale below.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The drawable times its own frames; the Movie is set to the time since the first draw.
        int duration = 0;
        if (drawable == null) {
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = now;
            }
            duration = movie.duration();
            // Example: a 1000 ms GIF at 2500 ms since the first draw is set to 500; a zero
            // duration holds the first frame.
            movie.setTime(0 < duration ? (int) ((now - startTime) % duration) : 0);
        }

        // Example: a 200x100 GIF in a 400x400 view gives min(2, 4) = 2, so it draws at 400x200
        // with 100 px above and below.
        float scale = Math.min((float) getWidth() / width, (float) getHeight() / height);
        canvas.save();
        canvas.translate((getWidth() - width * scale) / 2f, (getHeight() - height * scale) / 2f);
        canvas.scale(scale, scale);
        if (drawable != null) {
            drawable.draw(canvas);
        } else {
            movie.draw(canvas, 0, 0);
        }
        canvas.restore();

        // The drawable path leaves duration at 0 and relies on its callback instead.
        if (0 < duration) {
            postInvalidateOnAnimation();
        }
    }
}
