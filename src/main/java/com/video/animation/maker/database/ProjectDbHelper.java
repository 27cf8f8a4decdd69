/*
 * Keeps the app's SQLite store of projects and frames at schema version 12 and brings older stores
 * forward, moving image data between database blobs and per-project folders on disk as the layout
 * changed. A lazily built singleton opens the database, and the first writable open runs onCreate
 * for a new file or onUpgrade for an older one. onUpgrade applies one migration per version in
 * ascending order, so each step relies on the tables, columns and files left by the steps before
 * it. Most steps copy a table into a temporary one, drop it, recreate it through the versioned
 * create methods and copy the rows back by column position. An optional listener is told when a
 * forward upgrade starts and ends.
 */
package com.video.animation.maker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.bravetro.fclib.Common;
import com.bravetro.smasher.ImageTools;
import com.video.animation.maker.App;
import com.video.animation.maker.R;
import com.video.animation.maker.canvas.ResolutionPreset;
import com.video.animation.maker.project.FileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file and calls
 * onCreate or onUpgrade on the thread that first opens the database, inside a transaction it
 * commits only if the callback returns normally.
 */
public class ProjectDbHelper extends SQLiteOpenHelper {
    /**
     * Callbacks around a forward upgrade: onUpgradeStart fires before the first migration step and
     * onUpgradeEnd after the last, both on the thread running onUpgrade. Neither fires from
     * onCreate, and onUpgradeEnd is skipped when a step throws.
     */
    public interface UpgradeListener {
        void onUpgradeStart();

        void onUpgradeEnd();
    }
    // v12 adds the tracksState column and drops the layers table
    private static final int DATABASE_VERSION = 12;
    private static final String DATABASE_NAME = "Flipbook.db";

    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static ProjectDbHelper instance;
    /**
     * Passed to FileManager to find the projects folder in the steps that move images between the
     * database and files.
     */
    private Context context;
    /**
     * Null unless setUpgradeListener was called; onUpgrade checks it before each callback.
     */
    private UpgradeListener upgradeListener;

    /**
     * Synchronized so two threads calling at the same moment cannot each build a helper.
     */
    public static synchronized ProjectDbHelper getInstance() {
        if (instance == null) {
            instance = new ProjectDbHelper(App.getAppContext());
        }

        return instance;
    }

    /**
     * The first writable open is what runs onCreate or the whole onUpgrade chain, so this call can
     * be slow and throws SQLiteException when a migration step fails; later calls get the already
     * open database.
     */
    public static SQLiteDatabase getDatabase() throws SQLiteException {
        return getInstance().getWritableDatabase();
    }

    /**
     * Passes a null cursor factory, so default cursors are used; no file is opened until a
     * database is first requested.
     */
    public ProjectDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Must be set before the first open to receive the callbacks; clearUpgradeListener drops the
     * reference again.
     */
    public void setUpgradeListener(UpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
    }

    public void clearUpgradeListener() {
        this.upgradeListener = null;
    }

    /**
     * Runs only when the file has no version yet and builds both tables straight in their version
     * 12 layout; no layers table is made at this version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("DbHelper", "onCreate()");

        // If a creation takes place, we gonna be using the latest db version

        // create tables
        createFramesTable(db, DATABASE_VERSION);
        createProjectsTable(db, DATABASE_VERSION);
    }

    /**
     * Each pass of the loop runs the migration for currentVersion + 1. With oldVersion 9 and
     * newVersion 12 it runs unlockLayers (10), migrateFramesToVersion11 (11) and
     * migrateProjectsToLatest through the default branch (12). An exception in any step ends the
     * chain, skips onUpgradeEnd and leaves the helper's transaction uncommitted, so table changes
     * roll back while file renames already made on disk stay. If newVersion is not above
     * oldVersion only onCreate runs, and its IF NOT EXISTS statements leave existing tables as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DbHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);

        // is a normal upgrade
        if (newVersion > oldVersion) {
            if (this.upgradeListener != null) {
                upgradeListener.onUpgradeStart();
            }

            int currentVersion = oldVersion;
            // A do-while suffices because the check above guarantees at least one step.
            do {
                // upgrade one version at a time
                switch (currentVersion + 1) {
                    case 2:
                        migrateProjectsToVersion2(db);
                        break;

                    case 3:
                        migrateProjectsToVersion3(db);
                        break;

                    case 4:
                        migrateProjectsToFiles(db);
                        break;

                    case 5:
                        migrateBackgroundFiles(db);
                        break;

                    case 6:
                        migrateFrameFileNames(db);
                        break;

                    case 7:
                        migrateProjectsCanvasSize(db);
                        break;

                    case 8:
                        migrateProjectsCanvasActiveLayer(db);
                        break;

                    case 9:
                        migrateLayerFolders(db);
                        break;

                    case 10:
                        unlockLayers(db);
                        break;

                    case 11:
                        migrateFramesToVersion11(db);
                        break;

                    // Every target above 11 lands here, which for DATABASE_VERSION 12 is step 12
                    // alone; raising the version needs a new case for each new target, or each
                    // would rerun migrateProjectsToLatest.
                    default:
                        // upgrade to the latest version
                        migrateProjectsToLatest(db);
                        break;
                }

                ++currentVersion;
            } while (currentVersion < newVersion);

            if (this.upgradeListener != null) {
                upgradeListener.onUpgradeEnd();
            }
        } else {
            // this is a downgrade
            // ...let's just create our db as if it was newly installed
            this.onCreate(db);
        }
    }

    /**
     * Creates the projects table if it doesn't already exist.
     *
     * @param db Instance of the current SQLiteDatabase.
     */
    private void createProjectsTable(SQLiteDatabase db, int databaseVersion) {

        // The cascade goes from the newest layout down, so the first threshold not above
        // databaseVersion wins: 12 gives the current table, 10 or 11 the version 9 layout, 6 the
        // version 5 layout, and anything below 1 creates nothing. Versions 1 and 2 name the table
        // projectTable, later ones projectsTable. The migrations copy rows with positional INSERT
        // ... SELECT, so the column order in each branch is part of what they rely on.
        if (DATABASE_VERSION <= databaseVersion) {
            // new v12 table
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "projectsTable"
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "toolsState STRING DEFAULT '',"
                    + "layersState STRING DEFAULT '',"
                    + "tracksState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");");
        } else if (9 <= databaseVersion) {
            // deprecated v9 version
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "projectsTable"
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "activeLayerId LONG DEFAULT 0,"
                    + "canvasToolsState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");");
        } else if (8 <= databaseVersion) {
            // deprecated v8 version
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "projectsTable"
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 0,"
                    + "canvasHeight INTEGER DEFAULT 0,"
                    + "fps INTEGER DEFAULT 12,"
                    + "canvasActiveLayer INTEGER DEFAULT 0,"
                    + "canvasToolsState STRING DEFAULT '',"
                    + "backgroundData STRING DEFAULT '',"
                    + "backgroundType STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");");
        } else if (7 <= databaseVersion) {
            // deprecated v7 version
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "projectsTable"
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "canvasWidth INTEGER DEFAULT 1280,"
                    + "canvasHeight INTEGER DEFAULT 720,"
                    + "fps INTEGER DEFAULT 12,"
                    + "canvasActiveLayer INTEGER DEFAULT 0,"
                    + "canvasToolsState STRING DEFAULT '',"
                    + "penSettings STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");");
        } else if (5 <= databaseVersion) {
            // deprecated v5 & v6 version
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "projectsTable"
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT,"
                    + "fps INTEGER DEFAULT 12,"
                    + "penSettings STRING DEFAULT '',"
                    + "canvasSize STRING DEFAULT '0:0',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");");
        } else if (4 <= databaseVersion) {
            // deprecated v4 version
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "projectsTable"
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectName TEXT,"
                    + "aspectRatio FLOAT,"
                    + "frameRate INTEGER,"
                    + "penSettings STRING DEFAULT '',"
                    + "dateCreated LONG DEFAULT 0,"
                    + "dateModified LONG DEFAULT 0"
                    + ");");
        } else if (3 <= databaseVersion) {
            // deprecated v3 version
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "projectsTable"
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectName TEXT,"
                    + "aspectRatio FLOAT,"
                    + "frameRate INTEGER,"
                    + "bg BLOB,"
                    + "bgThumbnail BLOB,"
                    + "dateCreated FLOAT DEFAULT 0,"
                    + "dateModified FLOAT DEFAULT 0"
                    + ");");
        } else if (2 <= databaseVersion) {
            // deprecated v2 version
            db.execSQL("CREATE TABLE IF NOT EXISTS projectTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectName TEXT,"
                    + "aspectRatio FLOAT,"
                    + "frameRate INTEGER,"
                    + "background BLOB,"
                    + "dateCreated FLOAT DEFAULT 0,"
                    + "dateModified FLOAT DEFAULT 0"
                    + ");");
        } else if (1 <= databaseVersion) {
            // deprecated v1 version
            db.execSQL("CREATE TABLE IF NOT EXISTS projectTable ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectName TEXT,"
                    + "aspectRatio FLOAT,"
                    + "framesPerSecond INTEGER,"
                    + "dateCreated FLOAT DEFAULT 0"
                    + ");");
        }
    }

    /**
     * Creates the frames table if it doesn't already exist.
     */
    private void createFramesTable(SQLiteDatabase db, int databaseVersion) {

        // Same newest-first cascade: 11 and up adds removedState, 4 to 10 keep only ids, frame
        // number and date, 3 holds canvas and canvasThumbnail blobs, 2 one cachedCanvas blob, and
        // 1 three blobs including cached_canvas. onCreate and migrateFramesToVersion11 both get
        // the first branch.
        if (11 <= databaseVersion) {
            // current version, with the removed state of a frame
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "framesTable"
                    + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId LONG,"
                    // the frame number in the animation
                    + "frameNumber LONG,"
                    + "removedState INTEGER DEFAULT 0,"
                    // the date the frames was added to the animation
                    + "dateCreated LONG DEFAULT 0"
                    + ");");
        } else if (4 <= databaseVersion) {
            // deprecated version
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "framesTable"
                    + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId LONG,"
                    + "frameNumber LONG,"
                    + "dateCreated LONG DEFAULT 0"
                    + ");");
        } else if (3 <= databaseVersion) {
            // deprecated version
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "framesTable"
                    + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId INTEGER,"
                    + "frameNumber INTEGER,"
                    + "canvas BLOB,"
                    + "canvasThumbnail BLOB,"
                    + "dateCreated FLOAT DEFAULT 0"
                    + ");");
        } else if (2 <= databaseVersion) {
            // deprecated table version
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "framesTable"
                    + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId INTEGER,"
                    + "frameNumber INTEGER,"
                    + "cachedCanvas BLOB,"
                    + "dateCreated FLOAT DEFAULT 0"
                    + ");");
        } else if (1 <= databaseVersion) {
            // deprecated table version
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "framesTable" + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId INTEGER,"
                    + "frameNumber INTEGER,"
                    + "canvas BLOB,"
                    + "thumbnail BLOB,"
                    + "cached_canvas BLOB,"
                    + "dateCreated FLOAT DEFAULT 0"
                    + ");");
        }
    }

    /**
     * Creates the layers table if it doesn't already exist.
     */
    private void createLayersTable(SQLiteDatabase db, int databaseVersion) {

        // Only version 9 and up produce a table; migrateLayerFolders is its only caller, and
        // migrateProjectsToLatest drops the table again.
        if (9 <= databaseVersion) {
            // table version for v9
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "layersTable"
                    + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "projectId LONG,"
                    // the layer number in its project
                    + "layerNumber INTEGER,"
                    + "opacity FLOAT DEFAULT 1.0,"
                    + "visibility INTEGER DEFAULT 1,"
                    + "locked INTEGER DEFAULT 0,"
                    + "name STRING DEFAULT ''"
                    + ");");
        }
    }

    /**
     * Performs all database changes to the Projects table. This method uses a
     * temporary table to store the existing projects table to keep only the columns
     * needed by the up-to-date version.<br>
     * <br>
     * The layers are saved as a json string in the "layersState" db column, which
     * groups together all known information about a layer: id, name, locked, visibility, opacity
     * and whether it is the active one. The layers table is dropped afterwards.
     */
    private void migrateProjectsToLatest(SQLiteDatabase db) {
        // create new temp projects table
        db.execSQL("CREATE TEMP TABLE " + "tempProjectsTable" + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "canvasWidth INTEGER DEFAULT 0,"
                + "canvasHeight INTEGER DEFAULT 0,"
                + "fps INTEGER DEFAULT 12,"
                + "toolsState STRING DEFAULT '',"
                + "layersState STRING DEFAULT '',"
                + "tracksState STRING DEFAULT '',"
                + "backgroundData STRING DEFAULT '',"
                + "backgroundType STRING DEFAULT '',"
                + "dateCreated LONG DEFAULT 0,"
                + "dateModified LONG DEFAULT 0"
                + ");"
        );

        // fill the new table with the existing values
        String primaryColumns = "_id," +
                "name," +
                "canvasWidth," +
                "canvasHeight," +
                "fps," +
                "canvasToolsState," +
                "'','',";
        // The full SELECT list maps by position onto tempProjectsTable: canvasToolsState fills
        // toolsState, and the two empty strings fill layersState and tracksState, with layersState
        // then filled per project by the loop below.
        primaryColumns += "backgroundData," +
                "backgroundType," +
                "dateCreated," +
                "dateModified";
        // The source must be in the version 9 layout, since canvasToolsState and, in the next
        // query, activeLayerId only exist there.
        db.execSQL("INSERT INTO " + "tempProjectsTable " +
                "SELECT " + primaryColumns + " " +
                "FROM " + "projectsTable");

        // transform layers to json in the new table
        try {
            // Reads activeLayerId from the old projects table and, below, the layers table, so
            // this loop has to finish before either table is dropped.
            Cursor cursor = db.rawQuery("SELECT _id,activeLayerId  FROM projectsTable", null);

            while (cursor.moveToNext()) {
                long projectId = cursor.getLong(0);
                long activeLayerId = cursor.getLong(1);
                JSONArray layers = new JSONArray();

                // Layers come back in layerNumber order, so each project's JSON array keeps the
                // old layer numbering as its index order.
                Cursor layerCursor = db.rawQuery(
                        "SELECT _id,locked,visibility,opacity,name "
                                + "FROM layersTable "
                                + "WHERE projectId=" + projectId + " "
                                + "ORDER BY layerNumber ASC",
                        null);

                while (layerCursor.moveToNext()) {
                    JSONObject layer = new JSONObject();
                    layer.put("id", layerCursor.getLong(0));
                    // The old table stores flags as integers, so any value other than 1 becomes
                    // false.
                    layer.put("locked", layerCursor.getInt(1) == 1);
                    layer.put("visible", layerCursor.getInt(2) == 1);
                    layer.put("opacity", layerCursor.getFloat(3));
                    layer.put("name", layerCursor.getString(4));

                    // Only the layer matching activeLayerId gets an "active" key; the others omit
                    // it rather than storing false. For layers 7, 8 and 9 with activeLayerId 8
                    // only the second object carries "active": true, and with activeLayerId 0 none
                    // does.
                    if (activeLayerId == layerCursor.getLong(0)) {
                        layer.put("active", true);
                    }

                    layers.put(layer);
                }

                layerCursor.close();

                ContentValues values = new ContentValues();
                // The whole array is stored as one JSON string; a project without layers gets the
                // empty array "[]".
                values.put("layersState", layers.toString());

                // update the layers data
                int rowsAffected = db.update("tempProjectsTable",
                        values,
                        "_id=" + projectId,
                        null
                );

                // Each project id occurs once in the temp table, so any count other than one is
                // logged and the migration carries on.
                if (1 != rowsAffected) {
                    Log.e("DB", "Unable to update projects layersState!");
                }
            }

            cursor.close();

        } catch (JSONException e) {
            // onUpgrade cannot throw the checked JSONException, so it is wrapped in the unchecked
            // SQLiteException, which aborts the upgrade.
            throw new SQLiteException("There was a JSONException!");
        }

        // clean the old tables
        db.execSQL("DROP TABLE IF EXISTS layersTable");
        // Both tables go only after the temp copy is complete; the SELECT * copy below needs
        // tempProjectsTable to list its columns in exactly the order of the version 12 branch of
        // createProjectsTable.
        db.execSQL("DROP TABLE IF EXISTS projectsTable");

        // create the new up to date version of the project table
        createProjectsTable(db, DATABASE_VERSION);

        // transfer everything back to the new up-to-date version
        db.execSQL("INSERT INTO projectsTable "
                + "SELECT * "
                + "FROM " + "tempProjectsTable");
    }

    /**
     * Adds removedState to every frame by rebuilding the table: rows go to a temp table with '0'
     * in that position, the old table is dropped, the version 11 layout is made and SELECT *
     * copies the rows back. removedState has INTEGER affinity, so the text '0' is stored as the
     * integer 0, matching the column default.
     */
    private void migrateFramesToVersion11(SQLiteDatabase db) {
        // create a tmp frames table
        String cols = "_id," +
                "projectId," +
                "frameNumber," +
                "'0'," +
                "dateCreated";

        // Its columns must be in the same order as the version 11 frames table, because the copy
        // back uses SELECT *.
        db.execSQL("CREATE TEMP TABLE tempFramesTable("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectId LONG,"
                + "frameNumber LONG,"
                + "removedState INTEGER DEFAULT 0,"
                + "dateCreated LONG DEFAULT 0"
                + ");");

        // copy the frames table data to the temp one
        db.execSQL("INSERT INTO tempFramesTable "
                + "SELECT " + cols + " "
                + "FROM framesTable");

        // delete the existing old frames
        db.execSQL("DROP TABLE IF EXISTS framesTable");

        // create the new table
        createFramesTable(db, 11);

        // copy the data back to the main frames table
        db.execSQL("INSERT INTO framesTable "
                + "SELECT * "
                + "FROM tempFramesTable");
    }

    /**
     * Clears the lock on every layer, including the three per project that step 9 inserted with
     * locked set to true.
     */
    private void unlockLayers(SQLiteDatabase db) {
        db.execSQL("UPDATE layersTable SET "
                + "locked=0");
    }

    /**
     * Step 9 gives each project three layers in a new layers table and an activeLayerId column,
     * and moves each frame's per-layer image files into one folder per layer. The version 8
     * canvasActiveLayer value is not carried over: activeLayerId starts at 0 for every project and
     * this step never sets it.
     */
    private void migrateLayerFolders(SQLiteDatabase db) {
        File rootProjectDir = FileManager.getProjectsDir(context);
        // Used below as a String.format pattern with the one-based layer number, so it has to take
        // one integer argument.
        String newLayerFormat = App.getAppContext().getString(R.string.popup_layers_item_layer);

        // Made before the storage checks; if a check throws, the helper's transaction is not
        // committed and the table is rolled back with everything else.
        createLayersTable(db, 9);

        // handle media state
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The file moves below need mounted external storage, so without it the user is told
            // and the exception aborts the upgrade before any project row is copied.
            Toast.makeText(App.getAppContext(), "External storage is not available!", Toast.LENGTH_LONG).show();
            throw new SQLiteException("External storage is not available!");
        }

        // handle selected directory
        if (null == rootProjectDir || !rootProjectDir.exists()) {
            // Every rename and mkdirs below is relative to this folder, so a missing folder also
            // aborts.
            Toast.makeText(App.getAppContext(), "Projects storage folder not available!", Toast.LENGTH_LONG).show();
            throw new SQLiteException("Projects storage folder not available!");
        }

        // add activeLayerId to the projects table
        db.execSQL("CREATE TEMP TABLE temp1 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "canvasWidth INTEGER DEFAULT 0,"
                + "canvasHeight INTEGER DEFAULT 0,"
                + "fps INTEGER DEFAULT 12,"
                + "activeLayerId LONG DEFAULT 0,"
                + "canvasToolsState STRING DEFAULT '',"
                + "backgroundData STRING DEFAULT '',"
                + "backgroundType STRING DEFAULT '',"
                + "dateCreated LONG DEFAULT 0,"
                + "dateModified LONG DEFAULT 0"
                + ");");

        // Copies the version 8 rows by position, with the constant 0 where activeLayerId goes and
        // canvasActiveLayer left out.
        db.execSQL("INSERT INTO temp1 "
                + "SELECT "
                + "_id, "
                + "name, "
                + "canvasWidth, "
                + "canvasHeight, "
                + "fps, "
                + "0"
                + ", "
                + "canvasToolsState, "
                + "backgroundData, "
                + "backgroundType, "
                + "dateCreated, "
                + "dateModified"
                + " FROM projectsTable"
        );

        // delete the old projects table
        db.execSQL("DROP TABLE IF EXISTS projectsTable");

        // create a new projects table
        createProjectsTable(db, 9);

        // copy the data from the temp table to the up-to-date projects table
        db.execSQL("INSERT INTO projectsTable "
                + "SELECT "
                + "_id, "
                + "name, "
                + "canvasWidth, "
                + "canvasHeight, "
                + "fps, "
                + "activeLayerId, "
                + "canvasToolsState, "
                + "backgroundData, "
                + "backgroundType, "
                + "dateCreated, "
                + "dateModified "
                + "FROM temp1");

        // create three layers with their folders for every project
        Cursor projectsCurs = db.rawQuery("SELECT _id FROM projectsTable", null);
        while (projectsCurs.moveToNext()) {
            long projectId = projectsCurs.getLong(0);
            File projectDir;

            // Holds the ids of the three new layers by layer number; an entry stays 0 when its
            // insert fails.
            long[] layerIds = new long[3];

            // get the background image file
            File bgFileOld = new File(rootProjectDir, "p" + projectId + File.separator + "f0_0.png");
            // Step 6 renamed the background frame to f0_0.png; here it becomes p<id>/bg.png,
            // outside the layer folders. AUTOINCREMENT frame ids start at 1, so name 0 never
            // belongs to a frame row.
            if (bgFileOld.exists()) {
                File bgFileNew = new File(rootProjectDir, "p" + projectId + File.separator + "bg.png");
                if (!bgFileOld.renameTo(bgFileNew)) {
                    Log.e("DbHelper", "Unable to rename frame image!");
                }
            }

            // Inserts layers 0, 1 and 2, named from the format with 1, 2 and 3, fully opaque,
            // visible and locked; ContentValues booleans are stored as 1.
            for (int i = 0; i < 3; i++) {
                ContentValues layerVals = new ContentValues();
                layerVals.put("projectId", projectId);
                layerVals.put("layerNumber", i);
                layerVals.put("name", String.format(newLayerFormat, (i + 1)));
                layerVals.put("opacity", 1f);
                layerVals.put("visibility", true);
                layerVals.put("locked", true);

                long layerId = db.insert("layersTable", null, layerVals);

                // insert returns -1 on failure, so only a positive id gets its folder
                // p<projectId>/l<layerId>.
                if (0 < layerId) {
                    layerIds[i] = layerId;

                    // create the specific layer folder to place the images in
                    projectDir = new File(rootProjectDir, "p" + projectId + File.separator + "l" + layerId);
                    // mkdirs also returns false when the folder already exists, so the error is
                    // logged only if there is still no directory.
                    if (!projectDir.mkdirs()) {
                        if (!projectDir.isDirectory()) {
                            Log.e("DbHelper", "Unable to create folder!");
                        }
                    }

                } else {
                    Log.e("DbHelper", "Unable to insert new layer for project!");
                }
            }

            // query frames and move images to the new layer folders
            Cursor framesCurs = db.rawQuery("SELECT _id FROM framesTable WHERE projectId=" + projectId, null);

            while (framesCurs.moveToNext()) {
                long frameId = framesCurs.getLong(0);

                // move frames to the v9 layer directory
                for (int i = 0; i < 3; i++) {
                    // Each old file f<frameId>_<i>.png holds layer i of a frame and moves into
                    // that layer's folder under the bare frame id. For project 4, frame 17 and new
                    // layer ids 10, 11 and 12, p4/f17_1.png becomes p4/l11/17.png. Missing files
                    // are skipped and failed renames only logged.
                    File oldFrame = new File(rootProjectDir, "p" + projectId + File.separator + "f" + frameId + "_" + i + ".png"); // f1_0.png
                    if (oldFrame.exists()) {
                        File newFrame = new File(rootProjectDir, "p" + projectId + File.separator + "l" + layerIds[i] + File.separator + frameId + ".png");
                        if (!oldFrame.renameTo(newFrame)) {
                            Log.e("DbHelper", "Unable to rename frame image!");
                        }
                    }
                }
            }

            framesCurs.close();
        }

        projectsCurs.close();
    }

    /**
     * Step 8 rebuilds the projects table in its version 8 layout, copying every row through the
     * temp table r1.
     */
    private void migrateProjectsCanvasActiveLayer(SQLiteDatabase db) {
        // drop the pen settings and add the background columns to the projects table
        db.execSQL("CREATE TEMP TABLE r1 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT,"
                + "canvasWidth INTEGER DEFAULT 1280,"
                + "canvasHeight INTEGER DEFAULT 720,"
                + "fps INTEGER DEFAULT 12,"
                + "canvasActiveLayer INTEGER DEFAULT 0,"
                + "canvasToolsState STRING DEFAULT '',"
                + "dateCreated LONG DEFAULT 0,"
                + "dateModified LONG DEFAULT 0"
                + ");");

        // r1 stays after this step; steps 9 to 12 use other temp table names, so their CREATE TEMP
        // TABLE statements, which lack IF NOT EXISTS, do not clash with it.
        db.execSQL("INSERT INTO r1"
                + " SELECT "
                + "_id, "
                + "name, "
                + "canvasWidth, "
                + "canvasHeight, "
                + "fps, "
                + "canvasActiveLayer, "
                + "canvasToolsState, "
                + "dateCreated, "
                + "dateModified"
                + " FROM projectsTable"
        );

        db.execSQL("DROP TABLE IF EXISTS projectsTable");

        createProjectsTable(db, 8);

        // The two '' literals fill backgroundData and backgroundType by position, between
        // canvasToolsState and dateCreated.
        db.execSQL("INSERT INTO projectsTable"
                + " SELECT "
                + "_id, "
                + "name, "
                + "canvasWidth, "
                + "canvasHeight, "
                + "fps, "
                + "canvasActiveLayer, "
                + "canvasToolsState, "
                + "'', '', "
                + "dateCreated, "
                + "dateModified "
                + "FROM r1");
    }

    /**
     * Step 7 replaces the "W:H" canvasSize text with the integers canvasWidth and canvasHeight and
     * adds canvasActiveLayer and canvasToolsState. The work is done in r1, which holds both the
     * old and the new columns, before the table is rebuilt in the version 7 layout.
     */
    private void migrateProjectsCanvasSize(SQLiteDatabase db) {
        String newCols = "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT," +
                "canvasSize STRING DEFAULT '0:0'," +
                "canvasWidth INTEGER DEFAULT 1280," +
                "canvasHeight INTEGER DEFAULT 720," +
                "fps INTEGER DEFAULT 12," +
                "canvasActiveLayer INTEGER DEFAULT 0," +
                "canvasToolsState STRING DEFAULT ''," +
                "penSettings STRING DEFAULT ''," +
                "dateCreated LONG DEFAULT 0," +
                "dateModified LONG DEFAULT 0";

        db.execSQL("CREATE TEMP TABLE r1 ("
                + newCols
                + ");");

        // Positional values for the new columns: 0 for width, height and canvasActiveLayer and ''
        // for canvasToolsState; the loop below then fills width and height.
        String insertCols = "_id, " +
                "name, " +
                "canvasSize, " +
                "0, " +
                "0, " +
                "fps, " +
                "0, " +
                "'', " +
                "penSettings, " +
                "dateCreated, " +
                "dateModified";

        db.execSQL("INSERT INTO r1"
                + " SELECT " + insertCols
                + " FROM projectsTable"
        );

        // loop on all projects from the tmp table and set the new db columns
        db.beginTransaction();
        // The per-row updates run in a nested transaction, which commits only together with the
        // outer upgrade transaction the open helper holds.
        try {
            Cursor curs = db.rawQuery("SELECT _id, canvasSize FROM r1", null);
            while (curs.moveToNext()) {
                String strNumbers = curs.getString(1);
                // Only a ':' after at least one character is parsed; no ':' (index -1) or one at
                // index 0 keeps 1280 by 720. For "1920:1080" the index is 4, giving 1920 and 1080,
                // and the stored default "0:0" parses to 0 by 0.
                int separatorIndex = strNumbers.indexOf(":");
                int w = 1280;
                int h = 720;
                if (0 < separatorIndex) {
                    String strW = strNumbers.substring(0, separatorIndex);
                    String strH = strNumbers.substring(separatorIndex + 1, strNumbers.length());
                    // If the width fails to parse both values keep their defaults; if only the
                    // height fails, the parsed width is reset to 1280 and the height stays 720, so
                    // "800:x" ends as 1280 by 720.
                    try {
                        w = Integer.parseInt(strW);
                        h = Integer.parseInt(strH);

                    } catch (NumberFormatException e) {
                        // default stuff it is...
                        w = 1280;
                    }
                }

                // w and h are ints and the id a long, so the statement text holds only numbers.
                String updateSql = "UPDATE r1 SET "
                        + "canvasWidth=" + w + ", "
                        + "canvasHeight=" + h + " "
                        + "WHERE _id=" + curs.getLong(0);
                db.execSQL(updateSql);
            }
            curs.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.execSQL("DROP TABLE IF EXISTS projectsTable");

        // The version 7 table has no canvasSize column, so the copy back leaves it out; r1 is
        // dropped afterwards so step 8 can create its own r1.
        createProjectsTable(db, 7);

        db.execSQL("INSERT INTO projectsTable "
                + "SELECT "
                + "_id, "
                + "name, "
                + "canvasWidth, "
                + "canvasHeight, "
                + "fps, "
                + "canvasActiveLayer, "
                + "canvasToolsState, "
                + "penSettings, "
                + "dateCreated, "
                + "dateModified "
                + "FROM r1");

        // delete the tmp table
        db.execSQL("DROP TABLE IF EXISTS r1");
    }

    /**
     * Step 6 only renames files: in each project folder f0.png becomes f0_0.png and each frame's
     * f<frameId>.png becomes f<frameId>_0.png, so the single image counts as layer 0 for the
     * per-layer names that step 9 moves. No table is changed.
     */
    private void migrateFrameFileNames(SQLiteDatabase db) {
        Log.w("DbHelper", "Upgrading database from version 5 to 6!");

        File storageDir = FileManager.getProjectsDir(context);
        if (null == storageDir) {
            // Without a projects folder nothing can be renamed, so the upgrade is aborted.
            throw new SQLiteException("Unable to access storage!");
        }

        File lastProjectFolder;

        // load the old projects and migrate their frames images
        Cursor projectsCursor = db.query(
                "projectsTable",
                new String[]{"_id"},
                null, null, null, null, null
        );

        while (projectsCursor.moveToNext()) {
            long projectId = projectsCursor.getLong(0);
            lastProjectFolder = FileManager.getProjectDir(storageDir, projectId);
            // A project with no folder on disk has no images to rename and is skipped.
            if (!lastProjectFolder.exists()) {
                continue;
            }

            // first, move the first frame
            File fileFirstFrame = new File(lastProjectFolder, "f0.png");
            File fileFirstFrameNew = new File(lastProjectFolder, "f0_0.png");
            fileFirstFrame.renameTo(fileFirstFrameNew.getAbsoluteFile());

            // load all frames for project
            Cursor cursor = db.query(
                    "framesTable",
                    new String[]{"_id"},
                    "projectId=" + projectId,
                    null, null, null, null
            );

            // The do-while is entered only after moveToFirst succeeds, so a project without frame
            // rows gets only the f0.png rename.
            if (cursor.moveToFirst()) {
                do {
                    long frameId = cursor.getLong(0);
                    File lastBitmapFile = new File(lastProjectFolder, "f" + frameId + ".png");
                    File newBitmapFile = new File(lastProjectFolder, "f" + frameId + "_0.png");

                    if (lastBitmapFile.exists()) {
                        lastBitmapFile.renameTo(newBitmapFile.getAbsoluteFile());
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        projectsCursor.close();
    }

    /**
     * Drops the aspect ratio column and adds the canvas size to the projects table,
     * renames the frame images, and turns the background image of every project
     * into the first animation frame (f0.png), resized to the canvas size.
     */
    private void migrateBackgroundFiles(SQLiteDatabase db) {
        Log.w("DbHelper", "Upgrading database from version 4 to 5!");

        // Every project folder below is found through this one; a null folder aborts the upgrade
        // before the table is touched.
        File storageDir = FileManager.getProjectsDir(context);
        if (null == storageDir) {
            throw new SQLiteException("Unable to access storage!");
        }

        // drop the aspectRatio column and add the canvasSize column
        db.execSQL("CREATE TEMP TABLE r1 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectName TEXT,"
                + "aspectRatio FLOAT,"
                + "frameRate INTEGER,"
                + "penSettings STRING DEFAULT '',"
                + "dateCreated LONG DEFAULT 0,"
                + "dateModified LONG DEFAULT 0"
                + ");");

        db.execSQL("INSERT INTO r1"
                + " SELECT "
                + "_id, "
                + "projectName, "
                + "aspectRatio, "
                + "frameRate, "
                + "penSettings, "
                + "dateCreated, "
                + "dateModified "
                + "FROM projectsTable"
        );

        db.execSQL("DROP TABLE IF EXISTS projectsTable");

        createProjectsTable(db, 5);

        // Copies by position into the version 5 layout: projectName lands in name and frameRate in
        // fps, aspectRatio is left out, and canvasSize starts as '0:0' until the loop below
        // measures it.
        db.execSQL("INSERT INTO projectsTable "
                + "SELECT "
                + "_id, "
                + "projectName, "
                + "frameRate, "
                + "penSettings, "
                + "'0:0'" + ", "
                + "dateCreated, "
                + "dateModified "
                + "FROM r1"
        );

        // delete the tmp table, a later step makes its own r1
        db.execSQL("DROP TABLE IF EXISTS r1");

        // Load the old projects and migrate their background files and frames
        Cursor projectsCursor = db.query(
                "projectsTable",
                new String[]{"_id"},
                null, null, null, null, null
        );

        File lastProjectFolder;
        int projectWidth;
        int projectHeight;

        // Only projects with a folder and at least one frame row get a measured canvasSize and a
        // background frame; the others keep '0:0', and those with a folder but no frames also keep
        // bg.png.
        if (projectsCursor.moveToFirst()) {
            ResolutionPreset defResolution = ResolutionPreset.getDefaultPreset();
            do {
                projectWidth = 0;
                projectHeight = 0;
                long projectId = projectsCursor.getLong(0);

                lastProjectFolder = FileManager.getProjectDir(storageDir, projectId);
                // continue in a do-while jumps to the moveToNext condition, so a missing folder
                // just moves on to the next project.
                if (null == lastProjectFolder || !lastProjectFolder.exists()) {
                    continue;
                }

                // Load all frames for project and get the canvas size
                Cursor cursor = db.query(
                        "framesTable",
                        new String[]{"_id"},
                        "projectId=" + projectId,
                        null, null, null, null
                );

                if (cursor.moveToFirst()) {

                    do {
                        long frameId = cursor.getLong(0);
                        // f1_<frameId>.png is the name moveFrameCanvasesToFiles wrote in step 4;
                        // it becomes f<frameId>.png, the name step 6 expects.
                        File lastBitmapFile = new File(lastProjectFolder, "f1_" + frameId + ".png");
                        File newBitmapFile = new File(lastProjectFolder, "f" + frameId + ".png");

                        if (lastBitmapFile.exists()) {

                            // Since we only store the canvas size for the entire project, we must only
                            // check a single frame for its canvas size. We will check always the first.
                            if (0 == projectWidth || 0 == projectHeight) {
                                // inJustDecodeBounds reads only the image header, filling outWidth
                                // and outHeight without loading pixels. Only the first existing
                                // frame is measured, because later passes see a non-zero size.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(lastBitmapFile.getAbsolutePath(), options);

                                projectWidth = options.outWidth;
                                projectHeight = options.outHeight;
                            }

                            lastBitmapFile.renameTo(newBitmapFile.getAbsoluteFile());
                        }
                    } while (cursor.moveToNext());

                    // Make sure we have a valid default canvas size
                    if (0 == projectWidth || 0 == projectHeight) {
                        // When no frame file existed the size is still 0, so the default preset's
                        // width and height are used.
                        projectWidth = defResolution.width;
                        projectHeight = defResolution.height;
                    }

                    // Resize the background image and assign it to the first frame for the animation,
                    // Frame 0, as it will always be a frame, and not a layer
                    File fileBg = new File(lastProjectFolder, "bg.png");
                    // The resized background becomes image 0 of the project, which no frame row
                    // uses; step 6 later renames it to f0_0.png and step 9 back to bg.png.
                    File fileFrame = new File(lastProjectFolder, "f0.png");

                    if (!fileBg.exists()) {
                        Log.e("DbHelper", "upgradeToVer5() -> The background for the project was not found!? ODD!");

                    } else {
                        // resize the background and place it in the frame
                        if (!ImageTools.resizeImage(fileBg.getAbsolutePath(), fileFrame.getAbsolutePath(), projectWidth, projectHeight)) {
                            Log.e("DbHelper", "upgradeToVer5() -> Error trying to resize the background!");
                        }

                        if (!fileBg.delete()) {
                            Log.e("DbHelper", "upgradeToVer5() -> Failed to delete old background.");
                        }
                    }

                    // Update the project table with the canvas size
                    ContentValues values = new ContentValues();
                    // Stored as "W:H", e.g. "640:480" when the first frame is 640 by 480 pixels;
                    // step 7 later parses this text into two integers.
                    values.put("canvasSize", projectWidth + ":" + projectHeight);
                    int updated = db.update(
                            "projectsTable",
                            values,
                            "_id=" + projectId,
                            null
                    );

                    if (0 >= updated) {
                        Log.e("DbHelper", "upgradeToVer5() -> Failed to update the project with the new canvas size!");
                    }
                }

                cursor.close();
            } while (projectsCursor.moveToNext());
        }

        projectsCursor.close();
    }

    /**
     * Step 4 moves all image blobs out of the database: backgrounds become p<id>/bg.png and frame
     * canvases p<projectId>/f1_<frameId>.png, after which the blob columns are dropped from both
     * tables. Each file move has to run before its table is rebuilt, because the rebuild removes
     * the column it reads.
     */
    private void migrateProjectsToFiles(SQLiteDatabase db) {
        Log.w("DbHelper", "Upgrading database from version 3 to 4!");

        int error;

        // Heavy lifting and binary data moving...
        error = moveBackgroundsToFiles(db);
        // A non-zero code is only logged; the bg and bgThumbnail columns are dropped below either
        // way.
        if (0 != error) {
            Log.e("DbHelper", "upgradeProjectsDataToFile() -> Failed! error: " + error);
        }

        // drop the bg columns and add the penSettings column
        db.execSQL("CREATE TEMP TABLE r1 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectName TEXT,"
                + "aspectRatio FLOAT,"
                + "frameRate INTEGER,"
                + "dateCreated LONG DEFAULT 0,"
                + "dateModified LONG DEFAULT 0"
                + ");");

        db.execSQL("INSERT INTO r1"
                + " SELECT "
                + "_id, "
                + "projectName, "
                + "aspectRatio, "
                + "frameRate, "
                + "dateCreated, "
                + "dateModified "
                + "FROM projectsTable"
        );

        db.execSQL("DROP TABLE IF EXISTS projectsTable");

        createProjectsTable(db, 4);

        // The empty string fills penSettings by position; the blob columns of the version 3 table
        // are not copied.
        db.execSQL("INSERT INTO projectsTable "
                + "SELECT "
                + "_id, "
                + "projectName, "
                + "aspectRatio, "
                + "frameRate, "
                + "'" + "'" + ", "
                + "dateCreated, "
                + "dateModified "
                + "FROM r1"
        );

        // Heavy lifting and binary data moving...
        error = moveFrameCanvasesToFiles(db);
        // As with the backgrounds, a non-zero code is only logged and the canvas and
        // canvasThumbnail columns are still removed.
        if (0 != error) {
            Log.e("DbHelper", "upgradeFramesDataToFile() -> Failed! error: " + error);
        }

        // remove the canvas and canvas thumbnail columns from the frames table
        db.execSQL("CREATE TEMP TABLE r2 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectId LONG,"
                + "frameNumber LONG,"
                + "dateCreated FLOAT DEFAULT 0"
                + ");");

        db.execSQL("INSERT INTO r2"
                + " SELECT "
                + "_id, "
                + "projectId, "
                + "frameNumber, "
                + "dateCreated "
                + "FROM framesTable"
        );

        db.execSQL("DROP TABLE IF EXISTS framesTable");

        // The version 4 frames layout has no blobs and stays in use until step 11.
        createFramesTable(db, 4);

        db.execSQL("INSERT INTO framesTable"
                + " SELECT "
                + "_id, "
                + "projectId, "
                + "frameNumber, "
                + "dateCreated "
                + "FROM r2");

        // delete the tmp tables, later steps make their own
        db.execSQL("DROP TABLE IF EXISTS r1");
        db.execSQL("DROP TABLE IF EXISTS r2");
    }

    /**
     * Step 3 moves projects from projectTable to the new projectsTable, adding a NULL bgThumbnail,
     * and rebuilds frames so the old cachedCanvas blob ends up in the column named canvas, with
     * canvasThumbnail left NULL.
     */
    private void migrateProjectsToVersion3(SQLiteDatabase db) {
        Log.w("DbHelper", "Upgrading database from version 2 to 3!");

        // Upgrades the project table by copying the current one to a temporary
        // table, creating a new projects table as the version 3 version, and then
        // copying the columns from the temporary table.
        db.execSQL("CREATE TEMP TABLE r1 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectName TEXT,"
                + "aspectRatio FLOAT,"
                + "frameRate INTEGER,"
                + "background BLOB,"
                + "dateCreated FLOAT DEFAULT 0,"
                + "dateModified FLOAT DEFAULT 0"
                + ");");

        // Reads from projectTable, the name versions 1 and 2 use; the version 3 create below makes
        // projectsTable instead.
        db.execSQL("INSERT INTO r1"
                + " SELECT "
                + "_id, "
                + "projectName, "
                + "aspectRatio, "
                + "frameRate, "
                + "background, "
                + "dateCreated, "
                + "dateModified "
                + "FROM projectTable"
        );

        // Upgrade the projects db table to the new db version
        db.execSQL("DROP TABLE IF EXISTS projectTable");

        createProjectsTable(db, 3);

        // background fills bg by position and NULL fills bgThumbnail.
        db.execSQL("INSERT INTO projectsTable "
                + "SELECT "
                + "_id, "
                + "projectName, "
                + "aspectRatio, "
                + "frameRate, "
                + "background, "
                + "NULL" + ", "
                + "dateCreated, "
                + "dateModified "
                + "FROM r1"
        );

        // Update the frames version of the database
        db.execSQL("CREATE TEMP TABLE r2 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectId INTEGER,"
                + "frameNumber INTEGER,"
                + "cachedCanvas BLOB,"
                + "dateCreated FLOAT DEFAULT 0"
                + ");");

        db.execSQL("INSERT INTO r2"
                + " SELECT "
                + "_id, "
                + "projectId, "
                + "frameNumber, "
                + "cachedCanvas, "
                + "dateCreated "
                + "FROM framesTable"
        );

        db.execSQL("DROP TABLE IF EXISTS framesTable");

        createFramesTable(db, 3);

        // cachedCanvas lands in canvas by position, the blob moveFrameCanvasesToFiles writes out
        // in step 4.
        db.execSQL("INSERT INTO framesTable "
                + "SELECT "
                + "_id, "
                + "projectId, "
                + "frameNumber, "
                + "cachedCanvas, "
                + "NULL" + ", "
                + "dateCreated "
                + "FROM r2"
        );

        // delete the tmp tables, later steps make their own
        db.execSQL("DROP TABLE IF EXISTS r1");
        db.execSQL("DROP TABLE IF EXISTS r2");
    }

    /**
     * Step 2 keeps both table names, renames framesPerSecond to frameRate by position, adds a NULL
     * background and a dateModified of 0, and cuts frames down to one cachedCanvas blob copied
     * from cached_canvas; the version 1 canvas and thumbnail blobs are not carried over.
     */
    private void migrateProjectsToVersion2(SQLiteDatabase db) {
        Log.w("DbHelper", "Upgrading database from version 1 to 2!");

        // Upgrades the project table by copying the current one to a temporary
        // table, creating a new projects table as the version 2 version, and then
        // copying the columns from the temporary table.

        db.execSQL("CREATE TEMP TABLE r1 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectName TEXT,"
                + "aspectRatio FLOAT,"
                + "framesPerSecond INTEGER,"
                + "dateCreated FLOAT DEFAULT 0"
                + ");");

        db.execSQL("INSERT INTO r1"
                + " SELECT "
                + "_id, "
                + "projectName, "
                + "aspectRatio, "
                + "framesPerSecond, "
                + "dateCreated "
                + "FROM projectTable"
        );

        db.execSQL("DROP TABLE IF EXISTS projectTable");

        createProjectsTable(db, 2);

        // Positional copy into the version 2 projectTable: framesPerSecond goes to frameRate, NULL
        // to background and the constant 0 to dateModified.
        db.execSQL("INSERT INTO projectTable "
                + "SELECT "
                + "_id, "
                + "projectName, "
                + "aspectRatio, "
                + "framesPerSecond, "
                + "NULL" + ", "
                + "dateCreated, "
                + "0"
                + " FROM r1"
        );

        // Now migrate the frames table
        db.execSQL("CREATE TEMP TABLE r2 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "projectId INTEGER,"
                + "frameNumber INTEGER,"
                + "cachedCanvas BLOB,"
                + "dateCreated FLOAT DEFAULT 0"
                + ");");

        // Only cached_canvas survives of the three version 1 frame blobs.
        db.execSQL("INSERT INTO r2"
                + " SELECT "
                + "_id, "
                + "projectId, "
                + "frameNumber, "
                + "cached_canvas, "
                + "dateCreated "
                + "FROM " + "framesTable"
        );

        db.execSQL("DROP TABLE IF EXISTS framesTable");

        createFramesTable(db, 2);

        db.execSQL("INSERT INTO framesTable "
                + "SELECT "
                + "_id, "
                + "projectId, "
                + "frameNumber, "
                + "cachedCanvas, "
                + "dateCreated "
                + "FROM r2"
        );

        // delete the tmp tables, later steps make their own
        db.execSQL("DROP TABLE IF EXISTS r1");
        db.execSQL("DROP TABLE IF EXISTS r2");
    }

    /**
     * Old frame canvas bitmaps were saved as db columns. This method queries the "canvas"
     * columns from the old table and stores the actual bitmap bytes as png files.
     *
     * @param db Database opened reference.
     * @return An error code, or 0 if everything went okay.
     */
    private int moveFrameCanvasesToFiles(SQLiteDatabase db) {
        // Starts at 0, and the loop stops at the first non-zero write result, which is returned
        // without processing later frames.
        int result = 0;

        // Load existing canvas frames from db and store the canvas data as a file
        Cursor cursor = db.query(
                "framesTable",
                new String[]{
                        "_id",
                        "projectId",
                        "canvas"
                },
                null, null, null, null, null
        );

        if (cursor.moveToFirst()) {
            // Looked up only when at least one frame row exists.
            File rootProjectDir = FileManager.getProjectsDir(context);
            long frameId;
            long projectId;
            File projectDir;
            byte[] canvasBytes;

            do {
                frameId = cursor.getLong(0);
                projectId = cursor.getLong(1);
                canvasBytes = cursor.getBlob(2);
                // A frame without a blob is skipped; continue in a do-while still evaluates the
                // loop condition, so the result check and moveToNext run as usual.
                if (null == canvasBytes) {
                    // fatal
                    Log.w("DbHelper", "upgradeFramesDataToFile() -> Frame has no data! Bad!!");
                    continue;
                }

                // make the directory for storing the canvas bitmap
                // "p1/f1_2.png" for frame 2 of project 1, the name the version 5 step renames
                projectDir = new File(rootProjectDir, "p" + projectId + "/f" + "1" + "_" + frameId + ".png");
                File parentDir = projectDir.getParentFile();
                // If the folder cannot be made the frame is skipped and the result stays as it
                // was.
                if (parentDir.mkdirs() || parentDir.isDirectory()) {
                    result = writeBytesToFile(projectDir, canvasBytes);
                }

            } while (0 == result && cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * Receives project background bitmaps as blobs and places them in individual project directories.
     *
     * @param db DB reference.
     * @return An error code, or 0 if everything went okay.
     */
    private int moveBackgroundsToFiles(SQLiteDatabase db) {
        // Starts at 0; each project folder is created as needed, and the loop stops at the first
        // non-zero result, which is returned as is.
        int result = 0;

        File rootProjectsDir = FileManager.getProjectsDir(context);

        if (null == rootProjectsDir) {
            // Without a projects folder nothing is queried and the storage error code is returned.
            result = Common.ERROR_STORAGE_NOT_ACCESSIBLE;
        } else {
            Cursor cursor = db.query(
                    "projectsTable",
                    new String[]{"_id", "bg"},
                    null, null, null, null, null
            );

            if (cursor.moveToFirst()) {
                do {
                    File projectDir = FileManager.getProjectDir(rootProjectsDir, cursor.getLong(0));

                    // mkdirs returns false for a folder that already exists, so isDirectory
                    // decides whether the project can be written to.
                    if (projectDir.mkdirs() || projectDir.isDirectory()) {

                        // A project without a background blob keeps its folder but gets no bg.png,
                        // and the result is unchanged.
                        if (null != cursor.getBlob(1)) {
                            // save the background bytes as a file
                            result = FileManager.saveByteArray(
                                    new File(projectDir, "bg.png"),
                                    cursor.getBlob(1)
                            );
                        }
                    } else {
                        Log.w("DbHelper", "upgradeProjectsDataToFile() -> Could not create the project folder!");
                        // -208 marks a project folder that could not be created; break leaves the
                        // loop at once without evaluating the condition.
                        result = -208;
                        break;
                    }

                } while (result == 0 && cursor.moveToNext());
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Writes a byte array to a file on the disk.
     *
     * @param file A reference to the {@link File} object where the data is to be written.
     * @param data Byte array that will be used as data buffer for writing.
     * @return 0 on success, or a negative error code.
     */
    public static int writeBytesToFile(File file, byte[] data) {
        // Null data is checked before a null file, so a call with both null returns the
        // invalid-data code.
        int result = 0;

        if (null == data) {
            result = Common.ERROR_INVALID_DATA;
        } else if (null == file) {
            result = Common.ERROR_INVALID_FILE;
        } else {
            // try-with-resources closes the stream on success and on failure; the whole array is
            // written in one call.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data, 0, data.length);
            } catch (FileNotFoundException e) {
                Log.e("DbHelper", "storeByteArray() -> " + e.getMessage() + " in the specified directory.");
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own code; it arises when the file cannot be opened for writing, e.g.
                // when its folder does not exist.
                result = Common.ERROR_FILE_NOT_FOUND;
            } catch (IOException e) {
                Log.e("DbHelper", "storeByteArray() -> " + e.getMessage());
                result = Common.ERROR_IO_EXCEPTION;
            }
        }

        return result;
    }
}
