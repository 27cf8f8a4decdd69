/*
 * A VideoView that loops its video and covers itself with a flat light-gray fill until the player
 * is prepared. onPrepared turns on looping, marks the view prepared and redraws after 250 ms to
 * drop the fill; suspend clears the flag and redraws so the fill returns.
 */
package com.video.animation.maker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import com.video.animation.maker.R;

public class CVideoView extends VideoView implements MediaPlayer.OnPreparedListener {

    private boolean prepared = false;

    public CVideoView(Context context) {
        super(context);
        init();
    }

    public CVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.video_pad_frame);
        setOnPreparedListener(this);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Log.i("TEST", "dispatchDraw()");
        super.dispatchDraw(canvas);

        if (!prepared) {
            // The fill is drawn after the children, so it hides whatever the surface shows until
            // the player is ready.
            canvas.drawColor(0xfff0f0f0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setLooping(true);
        prepared = true;

        // The redraw is delayed by 250 ms rather than done at once; the fill stays up for that
        // time after preparation.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                invalidate();
            }

        }, 250);
    }

    @Override
    public void suspend() {
        prepared = false;
        invalidate();
        // The flag is cleared and a redraw requested before the base suspend runs.
        super.suspend();
    }
}
