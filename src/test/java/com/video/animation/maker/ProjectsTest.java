/*
 * Drives the home screen's project list under Robolectric the way a user does, then checks the
 * database rows, frame counts and project files each action leaves. Position 0 of the list is the
 * add tile, and project tiles start at 1. Actions go through a long press that opens the projects
 * fragment's private action mode, which is read by reflection. Robolectric does not run the
 * activities and services that home starts, so the helpers take each started intent and build the
 * editor or service by hand. The editor's result is passed back to home with receiveResult. Most
 * tests start from homeWithDemo, which records the demo project's id and second layer.
 */
package com.video.animation.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.video.animation.maker.canvas.ResolutionPreset;
import com.video.animation.maker.database.ProjectsTable;
import com.video.animation.maker.database.model.ProjectRecord;
import com.video.animation.maker.prefs.UnlockerPrefs;
import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectArchiver;
import com.video.animation.maker.project.ProjectsManager;
import com.video.animation.maker.service.ShareProjectService;
import com.video.animation.maker.widget.ColorWheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** The Projects tab: create, edit, clone, delete and back up projects as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProjectsTest {

    private ActivityHome home;
    /**
     * The demo project's id, set by homeWithDemo.
     */
    private long id;
    /**
     * Id of the demo's second layer; the clone test looks the copy's files up under it too.
     */
    private int layerId;
    /**
     * The editor launch request, kept so save can answer it with the editor's result.
     */
    private IntentForResult request;

    private static long newestId() {
        Cursor projects = ProjectsTable.queryProjects(App.getDatabase(), "_id");
        long newest = 0;
        while (projects.moveToNext()) newest = Math.max(newest, projects.getLong(0));
        projects.close();
        return newest;
    }

    private static int frames(long projectId) {
        return ProjectsManager.countFrames(App.getDatabase(), projectId);
    }

    private static File layerFile(long projectId, int layer, int frameNumber) {
        // The frame number is turned into a frame id first; the path is then built from project,
        // layer and frame id.
        return FileManager.getLayerFile(FileManager.getProjectsDir(App.getAppContext()), projectId, layer,
                ProjectsManager.getFrameId(App.getDatabase(), projectId, frameNumber));
    }

    private RecyclerView list() {
        return (RecyclerView) home.findViewById(R.id.list);
    }

    private int position(long projectId) {
        // Starts at 1 to skip the add tile; -1 means the project has no tile, which the delete
        // test waits for.
        for (int i = 1; i < list().getAdapter().getItemCount(); i++) {
            if (list().getAdapter().getItemId(i) == projectId) return i;
        }
        return -1;
    }

    /** Home with the demo project that the first start imports (six frames on two layers) on top. */
    private void homeWithDemo() throws Exception {
        home = AppStart.launch();
        // The demo sits at position 1, right after the add tile.
        id = list().getAdapter().getItemId(1);
        assertEquals("Demo", ProjectsManager.getProject(id).name);
        assertEquals(6, frames(id));
        // get(1) is the second layer; frame number 5 is the sixth and last frame.
        layerId = ProjectsManager.getLayers(App.getDatabase(), id).get(1).id;
        assertTrue(layerFile(id, layerId, 5).isFile());
    }

    /** Long-presses the project's tile and picks the item of the selection's action mode. */
    private void action(long projectId, int item) throws Exception {
        // Scrolls, then idles so the tile is laid out, since findViewByPosition gives null
        // otherwise.
        list().scrollToPosition(position(projectId));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list().getLayoutManager().findViewByPosition(position(projectId)).performLongClick());
        Field field = ProjectsFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        // The first fragment of home is taken to be the projects fragment that holds the
        // selection's mode.
        ActionMode mode = (ActionMode) field.get(home.getSupportFragmentManager().getFragments().get(0));
        // Fails here when the item is hidden for this selection, before trying it.
        assertTrue(mode.getMenu().findItem(item).isVisible());
        mode.getMenu().performIdentifierAction(item, 0);
    }

    /** The project editor the home screen started for a result (coach marks skipped). */
    private ActivityProjectEditor openEditor() {
        // Requests for other activities are consumed and dropped until the editor's request
        // arrives.
        do {
            request = shadowOf(home).getNextStartedActivityForResult();
        } while (!ActivityProjectEditor.class.getName().equals(request.intent.getComponent().getClassName()));
        // Built from the same intent, so the editor gets the extras that home set.
        ActivityProjectEditor editor = Robolectric.buildActivity(ActivityProjectEditor.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Saves with the editor's action and hands its result back to the home screen. */
    private void save(final ActivityProjectEditor editor) throws Exception {
        editor.findViewById(R.id.action).performClick();
        // Saving finishes asynchronously; the editor is finishing once it has set its result.
        AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        // Results are not routed between activities built apart, so the editor's code and data go
        // to home by hand, and the looper then runs what home does with them.
        shadowOf(home).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addTileCreatesTheProjectAndOpensItsStage() throws Exception {
        home = AppStart.launch();
        // Position 0 is the add tile.
        list().getLayoutManager().findViewByPosition(0).performClick();
        ActivityProjectEditor editor = openEditor();
        ((EditText) editor.findViewById(R.id.projectName)).setText("Bounce");
        ((AppCompatSpinner) editor.findViewById(R.id.fpsSpinner)).setSelection(23);
        RecyclerView backgrounds = (RecyclerView) editor.findViewById(R.id.backgroundList);
        // Background tile 1 is stored below as the bg_02.png preset.
        backgrounds.getLayoutManager().findViewByPosition(1).findViewById(R.id.image).performClick();
        save(editor);

        Intent stage;
        // Skips other started activities until the stage's intent comes up.
        do {
            stage = shadowOf(home).getNextStartedActivity();
        } while (!ActivityStage.class.getName().equals(stage.getComponent().getClassName()));
        long created = stage.getLongExtra("project_id", 0);
        // The stage opened on the project just created, the newest row.
        assertEquals(newestId(), created);
        ProjectRecord project = ProjectsManager.getProject(created);
        ResolutionPreset size = ResolutionPreset.getPreset(ResolutionPreset.getDefaultQuality());
        assertEquals("Bounce", project.name);
        // Spinner index 23 was saved as 24 fps, and index 14 as 15 in the edit test, so the index
        // sits one below the rate.
        assertEquals(24, project.fps);
        // New projects take the size of the default quality preset.
        assertEquals(size.width + "x" + size.height, project.canvasWidth + "x" + project.canvasHeight);
        assertEquals("preset:bg_02.png", project.backgroundType + ":" + project.backgroundData);
        // A positive id for frame number 0 shows the new project starts with a frame.
        assertTrue(0 < ProjectsManager.getFrameId(App.getDatabase(), created, 0));
        assertTrue(FileManager.getBackgroundFile(home, created).isFile());
    }

    @Test
    public void editChangesTheSettingsAndKeepsTheFrames() throws Exception {
        homeWithDemo();
        action(id, R.id.action_edit);
        ActivityProjectEditor editor = openEditor();
        EditText name = (EditText) editor.findViewById(R.id.projectName);
        assertEquals("Demo", name.getText().toString());
        name.setText("Run");
        ((AppCompatSpinner) editor.findViewById(R.id.fpsSpinner)).setSelection(14);
        // Opens the colour picker, whose wheel is set to red next.
        editor.findViewById(R.id.btnBackgroundColor).performClick();
        ((ColorWheelView) editor.findViewById(R.id.colorWheel)).setActiveColor(Color.RED);
        editor.findViewById(R.id.action).performClick(); // accepts the colour
        save(editor);

        ProjectRecord project = ProjectsManager.getProject(id);
        assertEquals("Run", project.name);
        assertEquals(15, project.fps);
        assertEquals("color", project.backgroundType);
        // The class runs native graphics, so the decoded background gives real pixels.
        assertEquals(Color.RED, BitmapFactory.decodeFile(FileManager.getBackgroundFile(home, id).getPath()).getPixel(5, 5));
        assertEquals(6, frames(id));
        // Editing leaves the frames and the layer files as they were.
        assertTrue(layerFile(id, layerId, 5).isFile());
    }

    @Test
    public void cloneCopiesFramesAndFilesAndDeleteRemovesRowFramesAndFolder() throws Exception {
        homeWithDemo();
        action(id, R.id.action_clone);
        // Cloning runs in the background; the wait needs a newer id and a tile for it.
        AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return newestId() != id && 0 < position(newestId());
            }
        });
        final long copy = newestId();
        // The copy's name gets " (copy)" appended.
        assertEquals("Demo (copy)", ProjectsManager.getProject(copy).name);
        assertEquals(6, frames(copy));
        // The copy's file is found under the source's layer id, so cloning keeps layer ids.
        assertTrue(layerFile(copy, layerId, 5).isFile());
        assertTrue(FileManager.getBackgroundFile(home, copy).isFile());

        action(copy, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete dialog is confirmed, this waits until the copy's tile is gone from the
        // list.
        AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return 0 > position(copy);
            }
        });
        assertNull(ProjectsManager.getProject(copy));
        assertEquals(0, frames(copy));
        // Delete removes the row, the frames and the project folder, while the demo keeps all six
        // frames and files.
        assertFalse(FileManager.getProjectDir(home, copy).exists());
        assertEquals(6, frames(id));
        assertTrue(layerFile(id, layerId, 5).isFile());
    }

    @Test
    public void backupIsLockedUntilUnlockedThenSharesAnArchiveThatImportsBack() throws Exception {
        homeWithDemo();
        // With the feature locked, backup starts no service and shows the locked warning instead.
        UnlockerPrefs.setUnlocked(false);
        action(id, R.id.action_backup_project);
        assertNull(shadowOf(home).getNextStartedService());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.dialog_warn_locked_feature), message.getText().toString());

        UnlockerPrefs.setUnlocked(true);
        // Unlocked, the same action starts ShareProjectService.
        action(id, R.id.action_backup_project);
        Intent export = shadowOf(home).getNextStartedService();
        assertEquals(ShareProjectService.class.getName(), export.getComponent().getClassName());
        // Started services are not run for the test, so it creates this one and runs startCommand
        // itself with flags 0 and start id 1.
        Robolectric.buildService(ShareProjectService.class, export).create().startCommand(0, 1);
        final Intent[] chooser = new Intent[1];
        // Each getNextStartedActivity call consumes an intent, so the chooser is kept in a
        // one-element array that the inner class can write.
        AppStart.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent started = shadowOf(home).getNextStartedActivity();
                if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) chooser[0] = started;
                return chooser[0] != null;
            }
        });
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        File archive = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The archive is named after the project, with an .fc extension.
        assertEquals("Demo.fc", archive.getName());

        // Nothing in the app imports a user's .fc: the archiver's own import reads it back.
        assertEquals(0, new ProjectArchiver().importProjectFile(home, archive));
        // A return of 0 from the import is taken as success, and the imported project is the
        // newest row, with the demo's name, frames, layer files and background.
        long imported = newestId();
        assertEquals("Demo", ProjectsManager.getProject(imported).name);
        assertEquals(6, frames(imported));
        assertTrue(layerFile(imported, ProjectsManager.getLayers(App.getDatabase(), imported).get(1).id, 5).isFile());
        assertTrue(FileManager.getBackgroundFile(home, imported).isFile());
    }

    @Test
    public void leavingTheEditorWhileItLoadsStillFillsItOnReturn() throws Exception {
        homeWithDemo();
        // create, start and resume run with no idling, so the editor's loads are still pending.
        ActivityController<ActivityProjectEditor> controller = Robolectric.buildActivity(
                ActivityProjectEditor.class, ActivityProjectEditor.createIntent(home, id)).create().start().resume();
        controller.pause().stop(); // the user leaves (home, the image picker) before the loads end
        // Brings the same editor back the way a return from another screen would.
        controller.restart().start().resume();
        final ActivityProjectEditor editor = controller.get();
        final EditText name = (EditText) editor.findViewById(R.id.projectName);
        // Waits until the pending loads fill the name field.
        AppStart.idleUntil(() -> "Demo".equals(name.getText().toString()));
        assertEquals("Demo", name.getText().toString());
        // The last dialog shown is closed again by the time the name is filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The colour presets list has an adapter, so that part of loading also completed after the
        // return.
        assertNotNull(((RecyclerView) editor.findViewById(R.id.colorPresetsList)).getAdapter());
    }
}
