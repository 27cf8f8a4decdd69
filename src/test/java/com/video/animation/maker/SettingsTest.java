/*
 * Opens settings, coach marks and the unlock prompt the way a user reaches them from home, then
 * checks both the screens and the preferences they write. Settings rows are tapped by finding each
 * Preference in the framework list and clicking its row. Coach marks are built from the intents
 * that home starts, or from createIntent with anchor rectangles. The bug report service is run by
 * hand, with a ResultReceiver collecting its answer.
 */
package com.video.animation.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import com.video.animation.maker.prefs.AppStatePrefs;
import com.video.animation.maker.prefs.UnlockerPrefs;
import com.video.animation.maker.prefs.UserSettings;
import com.video.animation.maker.service.BugReportService;
import com.video.animation.maker.sharing.AccountSyncHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Set;

/** Settings, coach marks and bug reports, reached as the user reaches them from home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    @Before
    public void freshCoachMarks() {
        // AppStatePrefs caches the coach mark state in statics, which outlive each test's prefs.
        AppStatePrefs.resetCoachMarks();
    }

    /** Settings opened from home's settings button; its fragment once created. */
    private static PreferenceFragment openSettings(ActivityHome home) {
        // Home only records the started intent; the test checks that it targets settings and
        // builds that activity itself.
        home.findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), intent.getComponent().getClassName());
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        // PreferenceFragment is a framework fragment, so it is found through getFragmentManager,
        // not the support one.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Clicks a row of the settings list as a tap does. */
    private static void clickRow(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        // Rows are matched by identity with the key's Preference; performItemClick runs the list's
        // item listener, which dispatches the preference click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs anything the click posted, such as dialogs or toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityCoachMarks showCoachMark(Intent intent) {
        ActivityCoachMarks marks = Robolectric.buildActivity(ActivityCoachMarks.class, intent).setup().get();
        // One second of looper time lets work posted on opening, delayed or not, run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return marks;
    }

    @Test
    public void signingOutOfYouTubeInSettingsForgetsTheAccountTheUploadUses() throws Exception {
        // An account is stored before home starts.
        UserSettings.setGoogleAccountName("someone@example.com");
        ActivityHome home = AppStart.launch();
        PreferenceFragment settings = openSettings(home);

        // The YouTube row asks to sign out, and the positive button confirms.
        clickRow(settings, "accounts_youtube_key");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(UserSettings.getGoogleAccountName());
        // Both the stored name and the sync helper's account are gone, and the row is disabled.
        assertFalse(new AccountSyncHelper(home, "scope").hasAccount());
        assertFalse(settings.findPreference("accounts_youtube_key").isEnabled());
    }

    @Test
    public void homeCoachMarkShowsOnceUntilSettingsResetsTheTips() throws Exception {
        ActivityHome home = AppStart.launch();
        // The first launch starts coach mark 100.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(100, intent.getIntExtra("coach_mark_id", 0));
        ActivityCoachMarks marks = showCoachMark(intent);
        assertTrue(AppStart.visibleTexts(marks.getWindow().getDecorView()).contains("Create a new project"));
        marks.findViewById(R.id.dismiss).performClick();
        assertTrue(marks.isFinishing());
        // Dismissing 100 records only that mark; 101 is still due.
        assertFalse(AppStatePrefs.shouldShowCoachMark(100));
        assertTrue(AppStatePrefs.shouldShowCoachMark(101));

        // Home again: the projects load but no coach mark follows.
        final ActivityHome again = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // The first thumbnail shows the projects have loaded before the check that nothing was
        // started.
        AppStart.idleUntil(() -> AppStart.firstThumbnailShown(again));
        assertNull(shadowOf(again).getNextStartedActivity());

        // The reset row makes mark 100 due again.
        clickRow(openSettings(again), "reset_help_tips_key");
        assertTrue(AppStatePrefs.shouldShowCoachMark(100));
    }

    @Test
    public void showTipsUncheckedStopsEveryCoachMarkAndTheShownOnesArePersisted() {
        // Each anchor key gets the same 100 by 50 rectangle at 10, 20.
        HashMap<String, Rect> rects = new HashMap<String, Rect>();
        for (String key : new String[] {"save", "bg_presets", "bg_import", "bg_colors", "action", "format",
                "watermark", "transparent_bg"}) {
            rects.put(key, new Rect(10, 20, 110, 70));
        }
        // Marks 103 and 101 are shown without being dismissed, yet both ids land in the stored set
        // as strings.
        showCoachMark(ActivityCoachMarks.createIntent(RuntimeEnvironment.getApplication(), 103, rects));
        ActivityCoachMarks marks = showCoachMark(ActivityCoachMarks.createIntent(RuntimeEnvironment.getApplication(), 101, rects));
        Set<String> stored = AppStatePrefs.getPrefs().getStringSet("coach_marks_shown", null);
        assertEquals(2, stored.size());
        assertTrue(stored.contains("101") && stored.contains("103"));

        ((CheckBox) marks.findViewById(R.id.checkbox)).performClick();
        // Unticking the show-tips checkbox and then dismissing switches every mark off.
        marks.findViewById(R.id.dismiss).performClick();
        assertFalse(AppStatePrefs.isCoachMarksEnabled());
        assertFalse(AppStatePrefs.shouldShowCoachMark(102));
        // A false read, despite the default of true, proves the switch was written to the
        // preferences.
        assertFalse(AppStatePrefs.getPrefs().getBoolean("coach_marks_show_enabled", true));
    }

    @Test
    public void studioCoachMarkPagesForwardThenCloses() {
        HashMap<String, Rect> rects = new HashMap<String, Rect>();
        for (String key : new String[] {"reset_zoom", "draw_tools", "undo", "redo", "layers", "onions", "copy",
                "add_frame", "title_buttons"}) {
            rects.put(key, new Rect(10, 20, 110, 70));
        }
        // Mark 102 opens on its first page, which shows the undo tip.
        ActivityCoachMarks marks = showCoachMark(ActivityCoachMarks.createIntent(RuntimeEnvironment.getApplication(), 102, rects));
        ViewPager pager = (ViewPager) marks.findViewById(R.id.pager);
        assertTrue(AppStart.visibleTexts(marks.getWindow().getDecorView()).contains("Undo"));

        // Dismiss on the first page turns to page two instead of closing.
        marks.findViewById(R.id.dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        assertFalse(marks.isFinishing());
        // The second page's dot is selected to match.
        assertTrue(marks.findViewById(R.id.viewpager_dot_2).isSelected());
        assertTrue(AppStart.visibleTexts(marks.getWindow().getDecorView()).contains("Add a frame"));

        // Dismiss on the last page closes the coach marks.
        marks.findViewById(R.id.dismiss).performClick();
        assertTrue(marks.isFinishing());

        // Without an add-frame anchor page two shows its title bar tip alone.
        rects.remove("add_frame");
        marks = showCoachMark(ActivityCoachMarks.createIntent(RuntimeEnvironment.getApplication(), 102, rects));
        marks.findViewById(R.id.dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppStart.visibleTexts(marks.getWindow().getDecorView()).contains("Add a frame"));
        assertTrue(AppStart.visibleTexts(marks.getWindow().getDecorView()).contains(marks.getString(R.string.cm_studio_top_bar)));
    }

    @Test
    public void unlockStaysLockedWithoutTheUnlockerAndItsPromptOpensTheStorePage() throws Exception {
        // Although it is forced to unlocked, launch sets it back to locked when no unlocker is
        // present.
        UnlockerPrefs.setUnlocked(true);
        ActivityHome home = AppStart.launch();
        assertFalse(UnlockerPrefs.isUnlocked());

        shadowOf(home).clearNextStartedActivities();
        // The confirm dialog's positive button opens the unlocker's store page in a new task.
        home.showConfirmDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getData().toString().endsWith("id=com.video.animation.maker.unlocker"));
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Without a store or a browser, the settings rows say so instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, and both rows answer it with a toast.
        PreferenceFragment settings = openSettings(home);
        clickRow(settings, "purchase_unlocker_key");
        assertEquals("No market available!", ShadowToast.getTextOfLatestToast());
        clickRow(settings, "help_feedback_key");
        assertEquals("Unable to open webpage!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bugReportServiceReportsItsErrorCodeAndTheReportPath() throws Exception {
        // One-element arrays let the anonymous receiver hand back what it got.
        final int[] code = {0};
        final Bundle[] data = {null};
        // With a null handler, the result is delivered on the sending thread.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                data[0] = resultData;
            }
        };
        // The missing folder is never created, so writing the report fails; the service answers -2
        // and echoes the path.
        String unwritable = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing/bugreport.txt").getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BugReportService.class)
                .putExtra("receiver", receiver).putExtra("output_file", unwritable);
        // Only create runs here; onStart is called directly because started services are not run
        // for the test.
        BugReportService service = Robolectric.buildService(BugReportService.class, intent).create().get();
        service.onStart(intent, 1);
        // Waits for the failure toast.
        AppStart.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(-2, code[0]);
        assertEquals(unwritable, data[0].getString("output_file"));
        assertEquals("Unable to generate bug report! :( e-2", ShadowToast.getTextOfLatestToast());

        // With no receiver nothing can be told but the toast.
        Intent noReceiver = new Intent(RuntimeEnvironment.getApplication(), BugReportService.class);
        // Same instance, second start id; the wait matches the exact text because the earlier
        // toast stays the latest until this one shows.
        service.onStart(noReceiver, 2);
        AppStart.idleUntil(() -> "Unable to generate bug report! :( e-6".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unable to generate bug report! :( e-6", ShadowToast.getTextOfLatestToast());
    }
}
