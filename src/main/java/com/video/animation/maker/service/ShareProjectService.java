package com.video.animation.maker.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.video.animation.maker.project.FileManager;
import com.video.animation.maker.project.ProjectArchiver;

/**
 * Exports a project to a .fc archive in the backups folder on the service's worker thread. The
 * caller's ResultReceiver (extra "receiver") gets the archiver's code (0 = ok) and a bundle with
 * "output_file" (absolute path of the archive) and "project_name".
 */
public class ShareProjectService extends IntentService {
    public ShareProjectService() {
        super("ShareProjectService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the EXPORT_PROJECT action is handled; a null intent or any other action is dropped
        // without a reply.
        if (intent == null || !"com.video.animation.maker.action.EXPORT_PROJECT".equals(intent.getAction())) {
            return;
        }
        long projectId = intent.getLongExtra("project_id", 0L);
        ResultReceiver receiver = intent.getParcelableExtra("receiver");

        ProjectArchiver archiver = new ProjectArchiver();
        int result = archiver.exportProject(this, projectId, FileManager.getMoviesBackupDir(), null);

        // Without a receiver the export still runs, but its result code is lost.
        if (receiver != null) {
            Bundle data = new Bundle();
            data.putString("project_name", archiver.getProjectName());
            // output_file is left out when the archiver made no file, so a receiver has to handle
            // its absence.
            if (archiver.getExportFile() != null) {
                data.putString("output_file", archiver.getExportFile().getAbsolutePath());
            }
            receiver.send(result, data);
        }
    }
}
