/*
 * Robolectric tests that push widgets into sizes and states the app's screens never give them,
 * under a fixed 360×640dp xhdpi configuration. Each test builds a widget on the shared application
 * context, measures, lays out or binds it, then checks the outcome. The last test also waits for a
 * background load, idling the main looper so its result is delivered before the check.
 */
package com.video.animation.maker.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.video.animation.maker.R;
import com.video.animation.maker.widget.adapter.BackgroundAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Widgets in sizes and states that the screens do not give them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void imageViewWrapInAnUnboundedRowFillsItsHeight() {
        ImageViewWrap view = new ImageViewWrap(context);
        // Width is unbounded and height fixed at 90, so the view must size itself from its height;
        // the expected 160 is 90 × 16 / 9.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
        assertEquals(160, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void colorWheelSmallerThanItsPaddingLaysOut() {
        ColorWheelView wheel = new ColorWheelView(context);
        wheel.setPadding(20, 20, 20, 20);
        // The padding adds up to 40 on each axis but the view gets only 30, leaving no room for
        // content; the test passes if layout does not throw.
        wheel.layout(0, 0, 30, 30);
        assertEquals(30, wheel.getWidth());
    }

    @Test
    public void backgroundSlotsShowTheirOwnImage() throws Exception {
        BackgroundAdapter adapter = new BackgroundAdapter(context, null);
        BackgroundAdapter.ThumbnailViewHolder holder = adapter.inflateViewHolder(new FrameLayout(context), 0);
        // a tall image is decoded near the thumbnail height
        File tall = new File(context.getCacheDir(), "tall.png");
        Bitmap.createBitmap(40, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(tall));
        adapter.updateCustomSlotOne(tall.getPath(), "preset");
        adapter.fillViewHolder(holder, 0);
        int thumbnail = context.getResources().getDimensionPixelSize(R.dimen.project_background_image_preview_target_heigh);
        // Decoding the full 2000 px height would fail this check; the bitmap must come out under
        // twice the target thumbnail height.
        assertTrue(((BitmapDrawable) holder.thumbnailView.getDrawable()).getBitmap().getHeight() < 2 * thumbnail);

        // a row still loading a preset is bound to a colour slot
        adapter.updateCustomSlotOne(null, null);
        adapter.fillViewHolder(holder, 0);
        // Keeps the load started for the empty slot, so the loop below can wait for that task even
        // after the holder is rebound.
        AsyncTask<?, ?, ?> load = holder.loadTask;
        // Rebinding the same holder to a colour slot leaves the earlier load still running.
        adapter.updateCustomSlotOne("" + Color.RED, "color");
        adapter.fillViewHolder(holder, 0);
        // Waits at most 200 × 20 ms, about 4 s, idling the main looper each pass so the task's
        // result gets posted.
        for (int i = 0; i < 200 && AsyncTask.Status.FINISHED != load.getStatus(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The older load must not replace the colour drawable once it finishes.
        assertTrue(holder.thumbnailView.getDrawable() instanceof ColorDrawable);
    }
}
