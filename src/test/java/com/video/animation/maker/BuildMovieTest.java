/*
 * Runs the movie build flow end to end from the launcher. setUp reaches ActivityHome and hands any
 * bindService for BuildMovieService a real service's binder. Each test long-presses the "Demo"
 * project, fires the build action, opens the captured intent in ActivityBuildMovie, picks a format
 * and taps the action button. It then polls the static build state of BuildMovieService before
 * checking the movies folder, the Movies tab and the player. Some tests hold a database
 * transaction so the export stalls mid-build and they can act during it.
 */
package com.video.animation.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravetro.fclib.Common;
import com.bravetro.fclib.layers.LayersManager;
import com.video.animation.maker.database.model.ProjectRecord;
import com.video.animation.maker.prefs.UnlockerPrefs;
import com.video.animation.maker.prefs.UserSettings;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.service.BuildMovieService;
import com.video.animation.maker.service.ShareMediaService;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** Building a movie from the Projects tab; its share screen, the Movies tab and the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BuildMovieTest {
    /**
     * Positions in formatSpinner, passed to setSelection.
     */
    private static final int MP4 = 0, GIF = 1;

    private ActivityHome home;
    /**
     * Kept so tests can unbind, rebind or destroy the service the way the system would.
     */
    private ServiceController<BuildMovieService> service;

    @Before
    public void setUp() throws Exception {
        home = AppStart.launch();
        bindRealService();
    }

    /** Robolectric creates no service on bindService: the build screen gets a fresh real one. */
    private void bindRealService() {
        // create() runs the service's onCreate, and its binder is returned to any later
        // bindService on that component.
        service = Robolectric.buildService(BuildMovieService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
                RuntimeEnvironment.getApplication(), BuildMovieService.class), service.get().onBind(null));
    }

    /** Long press on the "Demo" row of the Projects tab, action "build movie": the intent it starts. */
    private Intent buildIntentFromProjectsTab() throws Exception {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.list);
        // The list starts with the add tile, so the Demo row is found by its visible text rather
        // than by a fixed position.
        int row = 0;
        while (!AppStart.visibleTexts(list.getChildAt(row)).contains("Demo")) {
            row++;
        }
        assertTrue(list.getChildAt(row).performLongClick());
        // The build action lives in the action mode menu that the long press starts, which the
        // fragment keeps in a private field read here by reflection.
        Field actionMode = ProjectsFragment.class.getDeclaredField("actionMode");
        actionMode.setAccessible(true);
        // The first fragment is taken to be the Projects tab.
        Object projects = home.getSupportFragmentManager().getFragments().get(0);
        ((ActionMode) actionMode.get(projects)).getMenu().performIdentifierAction(R.id.action_build_movie, 0);
        return started(home, ActivityBuildMovie.class);
    }

    /** The first activity started since that goes to target. */
    private static Intent started(Activity activity, Class<?> target) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes started intents in order, so the recursion skips any
        // intent aimed at another component until one targets the wanted class.
        return target.getName().equals(intent.getComponent().getClassName()) ? intent : started(activity, target);
    }

    /** The build screen bound to the service, its project details loaded (or its error shown). */
    private static ActivityBuildMovie openBuildScreen(Intent intent) throws Exception {
        ActivityBuildMovie screen = Robolectric.buildActivity(ActivityBuildMovie.class, intent).setup().get();
        // Waits until the frame count is filled in, or until that view is absent because the error
        // layout is shown.
        AppStart.idleUntil(() -> null == screen.findViewById(R.id.totalFrames) || !text(screen, R.id.totalFrames).isEmpty());
        return screen;
    }

    private static void build(ActivityBuildMovie screen, int format, boolean waitForTheEnd) throws Exception {
        ((Spinner) screen.findViewById(R.id.formatSpinner)).setSelection(format);
        // Idling lets the spinner's selection reach the screen before the click reads the chosen
        // format.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.action).performClick();
        // When waitForTheEnd is false the condition holds at once and idleUntil only idles the
        // looper once, so the build is left running.
        AppStart.idleUntil(() -> !waitForTheEnd || BuildMovieService.BuildState.COMPLETE == BuildMovieService.getBuildState());
    }

    /** A fresh home screen on its Movies tab, its scan done. */
    private static RecyclerView openMoviesTab() throws Exception {
        // A new home activity each time, so its Movies list scans the folder afresh. Page 1 of the
        // pager is the Movies tab.
        ViewPager pager = (ViewPager) Robolectric.buildActivity(ActivityHome.class).setup().get().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        RecyclerView list = (RecyclerView) pager.getChildAt(1).findViewById(R.id.list);
        // The scan runs off the main thread, so the list fills only after some polling.
        AppStart.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private static ActivityMediaPlayer tapToPlay(RecyclerView moviesList) {
        moviesList.getChildAt(0).performClick();
        // The player is started from the list's activity, so the intent is read from that
        // activity.
        Intent play = started((Activity) moviesList.getContext(), ActivityMediaPlayer.class);
        return Robolectric.buildActivity(ActivityMediaPlayer.class, play).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gifBuiltFromTheProjectsTabIsSharedListedAndPlayed() throws Exception {
        ActivityBuildMovie screen = openBuildScreen(buildIntentFromProjectsTab());
        assertEquals("Demo", text(screen, R.id.movieName));
        // Waits for COMPLETE, so the file and the result view are final.
        build(screen, GIF, true);
        // The movie is named after the project, with the format's extension.
        assertTrue(new File(FileManager.getMoviesDir(), "Demo.gif").isFile());
        assertTrue(screen.findViewById(R.id.gifView).isShown());

        RecyclerView list = openMoviesTab();
        View row = list.getChildAt(0);
        // Only this one movie is in the folder, so it is also row 0.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(AppStart.visibleTexts(row).contains("Demo"));
        assertTrue(AppStart.visibleTexts(row).contains("GIF"));
        assertTrue(((ImageView) row.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);

        View gif = tapToPlay(list).findViewById(R.id.gifPlayer);
        assertTrue(gif.isShown());
        Bitmap shot = Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888);
        gif.draw(new Canvas(shot));
        // An opaque centre pixel shows the GIF player drew a frame.
        assertEquals(0xFF, Color.alpha(shot.getPixel(gif.getWidth() / 2, gif.getHeight() / 2)));
    }

    @Test
    public void mp4KeepsTheCanvasSizeAndPlaysInTheVideoPlayer() throws Exception {
        Intent intent = buildIntentFromProjectsTab();
        ActivityBuildMovie screen = openBuildScreen(intent);
        // While the database is held the export waits at its first frame query: the user leaves the
        // screen then, and the system unbinds the service (Robolectric does not).
        App.getDatabase().beginTransaction();
        try {
            build(screen, MP4, false);
            // Unbinding while rendering leaves the service running with nothing bound, so progress
            // goes to the notification.
            service.unbind();
        } finally {
            App.getDatabase().endTransaction();
        }
        // The notification shows the progress after each message the service handles.
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Integer> shown = new TreeSet<Integer>();
        // Runs the main looper one task at a time while rendering, so the notification is sampled
        // after each message. Records -1 while none is posted. It stops after 2000 steps at most.
        for (int i = 0; i < 2000 && BuildMovieService.BuildState.RENDERING == BuildMovieService.getBuildState(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Notification notification = shadowOf(manager).getNotification(R.id.notification_build_movie_service);
            shown.add(null == notification ? -1 : notification.extras.getInt(Notification.EXTRA_PROGRESS));
        }
        // The expected values are floor(100·k/6) for k = 1 to 6, for example 1·100/6 gives 16 and
        // 4·100/6 gives 66.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(16, 33, 50, 66, 83, 100)));
        // Back on the build screen, it shows the finished movie.
        service.rebind();
        screen = openBuildScreen(intent);
        File movie = new File(FileManager.getMoviesDir(), "Demo.mp4");
        Size size = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(movie)).getVideoTrack()
                .getMeta().getVideoCodecMeta().getSize();
        // The MP4's track size matches the project canvas and is not scaled down.
        assertEquals("854x480", size.getWidth() + "x" + size.getHeight());
        assertTrue(screen.findViewById(R.id.videoView).isShown());

        ActivityMediaPlayer player = tapToPlay(openMoviesTab());
        VideoView video = (VideoView) player.findViewById(R.id.videoPlayer);
        assertTrue(video.isShown());
        // The player plays the movie file itself.
        assertEquals(Uri.fromFile(movie).toString(), shadowOf(video).getVideoURIString());
        assertFalse(player.findViewById(R.id.gifPlayer).isShown());
    }

    @Test
    public void youTubeLogInStoresTheChosenAccountAndThePostGoesOutWithIt() throws Exception {
        ActivityBuildMovie screen = openBuildScreen(buildIntentFromProjectsTab());
        build(screen, MP4, true);
        // No account is stored yet, so the button asks to log in.
        assertEquals("Log in", text(screen, R.id.btnShareYoutubeText));
        // The platform's chooser, cancelled, leaves it logged out.
        screen.findViewById(R.id.btnShareYoutube).performClick();
        // Tapping it starts the platform's account chooser for a result.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("Log in", text(screen, R.id.btnShareYoutubeText));

        screen.findViewById(R.id.btnShareYoutube).performClick();
        // A result carrying an account name logs the user in.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@gmail.com"));
        // The label changes only after the result is applied, so the test polls for it.
        AppStart.idleUntil(() -> "Share".equals(text(screen, R.id.btnShareYoutubeText)));
        assertEquals("Share", text(screen, R.id.btnShareYoutubeText));
        // The chosen account is kept in the user settings, not only on the screen.
        assertEquals("someone@gmail.com", UserSettings.getGoogleAccountName());

        screen.findViewById(R.id.btnShareYoutube).performClick();
        // Cleared so the next started service read is the one the post starts.
        shadowOf(screen).clearStartedServices();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent post = shadowOf(screen).getNextStartedService();
        assertEquals(ShareMediaService.class.getName(), post.getComponent().getClassName());
        // The upload service gets the stored account by name.
        assertEquals("someone@gmail.com", post.getStringExtra("account_name"));
    }

    @Test
    public void thePlayerShowsTheElapsedTimeAndSeeksAMovieShorterThanASecond() throws Exception {
        build(openBuildScreen(buildIntentFromProjectsTab()), MP4, true);
        ActivityMediaPlayer player = tapToPlay(openMoviesTab());
        VideoView video = (VideoView) player.findViewById(R.id.videoPlayer);
        // Robolectric plays nothing: the test gives the video its length and its position.
        shadowOf(video).setDuration(90000);
        // The prepared callback is fired by hand so the player reads the duration.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        video.seekTo(45000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:45", text(player, R.id.currTime));

        // A tap a quarter along the seek bar of an 800 ms movie seeks to about 200 ms.
        shadowOf(video).setDuration(800);
        SeekBar bar = (SeekBar) player.findViewById(R.id.videoProgress);
        // x lies a quarter along the track between the paddings, so for 800 ms the seek goes to
        // 0.25 × 800 = 200 ms, within 5 ms.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 4f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(200, video.getCurrentPosition(), 5);
    }

    /** The first frame of a GIF built after a tap on the watermark box. */
    private Bitmap buildGifAfterWatermarkTap(boolean watermarkStaysOn) throws Exception {
        // Binds a fresh service for each build, since this helper runs twice in one test.
        bindRealService();
        ActivityBuildMovie screen = openBuildScreen(buildIntentFromProjectsTab());
        ((Spinner) screen.findViewById(R.id.formatSpinner)).setSelection(GIF);
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox watermark = (CheckBox) screen.findViewById(R.id.watermarkOption);
        // The box is pressed before the click, as a finger tap would leave it.
        watermark.setPressed(true);
        watermark.performClick();
        // Locked, the box stays checked after the tap. Unlocked, the tap clears it.
        assertEquals(watermarkStaysOn, watermark.isChecked());
        // With GIF selected the background option is disabled.
        assertFalse(screen.findViewById(R.id.backgroundOption).isEnabled());
        build(screen, GIF, true);
        File movie = new File(FileManager.getMoviesDir(), "Demo.gif");
        // Decoding the GIF yields its first frame.
        Bitmap frame = BitmapFactory.decodeFile(movie.getPath());
        // The file is deleted so the second build writes a new one.
        assertTrue(movie.delete());
        return frame;
    }

    @Test
    public void gifIsAtMost500WideAndTheWatermarkGoesOffOnlyWhenUnlocked() throws Exception {
        // Locked: the tap brings the purchase prompt and the watermark stays.
        Bitmap marked = buildGifAfterWatermarkTap(true);
        // The locked tap leaves a dialog showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // GIF width is capped at 500, and the height is asserted as 280.
        assertEquals(500, marked.getWidth());
        assertEquals(280, marked.getHeight());

        UnlockerPrefs.setUnlocked(true);
        Bitmap plain = buildGifAfterWatermarkTap(false);
        // The watermark sits bottom left: a quarter of the width, 5% from the left, 4.7% up.
        int differing = 0;
        // Columns 25 to 149 span 5% of 500 to 5% plus a quarter, and row 250 lies in the
        // watermark's band near the bottom.
        for (int x = 25; x < 150; x++) {
            differing += marked.getPixel(x, 250) != plain.getPixel(x, 250) ? 1 : 0;
        }
        // More than 50 of those 125 pixels must differ between the marked and plain frames.
        assertTrue(differing > 50);
    }

    @Test
    public void backDuringTheBuildAbortsItAndTheNextBuildStartsAfresh() throws Exception {
        Intent build = buildIntentFromProjectsTab();
        ActivityBuildMovie screen = openBuildScreen(build);
        // While the database is held here the export thread waits at its first frame query.
        App.getDatabase().beginTransaction();
        try {
            build(screen, GIF, false);
            // The state stays RENDERING while the export thread waits on the held transaction.
            assertEquals(BuildMovieService.BuildState.RENDERING, BuildMovieService.getBuildState());
            assertTrue(screen.findViewById(R.id.progressBar).isShown());
            // Back during a build asks for confirmation, and its positive button aborts the build
            // and finishes the screen.
            screen.onBackPressed();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
            // The abort is recorded as a user cancel.
            assertEquals(Common.ERROR_USER_CANCELED, BuildMovieService.getResultCode());
            // The screen gone, the system unbinds the service (Robolectric does not).
            service.unbind().destroy();
        } finally {
            App.getDatabase().endTransaction();
        }
        // Waits until the thread named ProjectExport has ended, so the abort has finished before
        // the files are checked.
        AppStart.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> "ProjectExport".equals(thread.getName())));
        // An aborted build leaves no movie file behind.
        assertFalse(new File(FileManager.getMoviesDir(), "Demo.gif").exists());
        // A new screen on the same intent shows the format choice again, not the aborted build.
        assertTrue(openBuildScreen(build).findViewById(R.id.formatSpinner).isShown());
    }

    @Test
    public void aBuildErrorIsShownOnTheErrorScreen() throws Exception {
        // A project whose only layer is hidden: the export ends with -68.
        ProjectRecord record = new ProjectRecord();
        record.name = "Hidden";
        // An 8×8 canvas at 8 fps.
        record.canvasWidth = record.canvasHeight = record.fps = 8;
        long id = ProjectsManager.insertProject(home, record);
        try {
            LayersManager layers = new LayersManager();
            // The stored layer state is loaded, its only layer hidden and saved back, so the
            // project has no visible layer.
            layers.loadState(ProjectsManager.getLayersState(App.getDatabase(), id));
            layers.setLayerVisible(layers.getLayerId(0), false);
            ProjectsManager.updateProjectLayersState(id, layers.saveState());
            ActivityBuildMovie screen = openBuildScreen(
                    new Intent("com.video.animation.maker.action.BUILD").putExtra("projectId", id));
            build(screen, MP4, true);
            assertEquals(Common.ERROR_NO_VISIBLE_LAYERS, BuildMovieService.getResultCode());
            assertEquals("There are no visible layers.", text(screen, R.id.errorMessage));
            assertTrue(AppStart.visibleTexts(screen.findViewById(R.id.dialogActionBar)).contains("Error"));
        } finally {
            // Removed in finally so later tests see only Demo.
            ProjectsManager.removeProject(home, id, null);
        }
    }

    @Test
    public void aMovieWhoseNameHasAPercentSignIsListedUnderItsName() throws Exception {
        // An empty file is enough for the listing, and the name contains a percent sign.
        File movie = new File(FileManager.getMoviesDir(), "50% off.gif");
        movie.getParentFile().mkdirs();
        assertTrue(movie.createNewFile());
        // The row shows the name without its extension, with the percent sign kept.
        assertTrue(AppStart.visibleTexts(openMoviesTab().getChildAt(0)).contains("50% off"));
    }
}
