/*
 * Shared constants for Drive-based cloud sync: MIME types, folder names, step codes where 0 to 2
 * mark progress and negative codes mark a no-sync or failure outcome, a resolution request code,
 * the sync and action enums, and a custom metadata key for a file's modified value.
 */
package com.garvalio.plugins;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

public interface ICloud {
    String FolderMimeType = "application/vnd.google-apps.folder";
    String FileMimeType = "application/vnd.google-apps.file";
    String CommonMimeType = "application/octet-stream";
    String Images = "images";
    String Maps = "maps";

    String BackupFolder = "allNoteBackup";

    String TAG = "Cloud";
    int StepNoSync = -100;
    int StepInit = 0;
    int StepSet = 1;
    int StepDone = 2;
    int StepInvalidFileData = -102;
    int StepLocalFileNotExists = -105;
    int StepResultFileNull = -101;
    int StepProcessFileError = -103;
    int StepProcessError = -104;

    int REQUEST_CODE_RESOLUTION = 3;

    enum SyncType {
        download, upload, noSync,
    }

    enum RunAct {
        upload, download, list, delete, requestSync, createFolder
    }

    CustomPropertyKey FileModified = new CustomPropertyKey("fileModified", 0);
    String[] ValidNames = {Images, Maps};
    /**
     * Holds values() once, because each values() call returns a new array.
     */
    RunAct[] RunActs = RunAct.values();
}
