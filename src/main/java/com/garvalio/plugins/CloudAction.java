/*
 * Runs one Google Drive operation per instance. Each public action method records the operation in
 * runAct, starts an asynchronous Drive API call and registers the instance itself as the result
 * callback. onResult counts successful results in callTime and sends the first to onFirst and any
 * later one to onSecond. Listing, folder creation, download and a sync without a listing finish
 * after one result, while upload and delete make a second Drive call. Downloads and uploads hand
 * the opened contents to a worker thread through run, and outcomes go back through okCallback or
 * errorCallback, as JSON on success.
 */
package com.garvalio.plugins;

import android.net.Uri;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.garvalio.util.BaseUtil;
import com.garvalio.util.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class CloudAction<R extends Result> extends CloudBaseAction<R> implements
        Runnable {
    /**
     * Choices for getDriveFolder; general falls to the default case and gives no folder, so
     * listing it reports an error.
     */
    enum Folder {
        root, app, backup, general
    }

    /**
     * Encoded Drive id of the file to download, as passed to download.
     */
    String fileid;
    /**
     * Local path string that FileUtil.getUri turns into a Uri, for both the upload source and the
     * download target.
     */
    String path;
    /**
     * Kept on the instance so realUpload, which runs later on the worker thread, targets the
     * folder chosen in upload.
     */
    boolean appFolder;
    /**
     * State of the operation in flight; transient, so left out of Java serialization.
     */
    transient DriveFile driveFile;
    transient DriveContents driveContents;
    transient RunAct runAct;
    /**
     * Number of successful results handled so far; 0 sends the next result to onFirst, any other
     * value to onSecond.
     */
    transient int callTime;
    /**
     * Metadata fetched by delete, kept so finalDelete can report the removed file's id.
     */
    transient Metadata metadata;
    /**
     * When true, a successful requestSync is followed by a listing of all files not in the trash.
     */
    boolean listOfFiles;

    /**
     * True when runAct equals any of the given acts; with no arguments it returns false.
     */
    public boolean is(RunAct... acts) {
        boolean hasAct = false;

        for (RunAct act : acts) {
            if (runAct == act) {
                hasAct = true;
                break;
            }
        }

        return hasAct;
    }

    // driveId download file
    public CloudAction download(String path, String fileid) {
        this.path = path;
        this.fileid = fileid;
        runAct = RunAct.download;
        CloudPlugin.debug("$download[%s]", runAct);
        // The decoded file is kept in driveFile so realDownload and getDriveFile can use it later.
        driveFile = DriveId.decodeFromString(fileid).asDriveFile();
        // Passing this as listener sends progress to onProgress; the contents result reaches
        // onFirst, which starts the copy thread.
        driveFile.open(
                getGoogleApiClient(),
                DriveFile.MODE_READ_ONLY,
                this
        ).setResultCallback((ResultCallback) this);
        return this;
    }

    // path upload file
    public CloudAction upload(String path, boolean appFolder) {
        this.path = path;
        this.appFolder = appFolder;
        runAct = RunAct.upload;
        CloudPlugin.debug("$upload[%s]", runAct);
        // Only empty contents are requested here; realUpload fills them on the worker thread, and
        // the createFile result then arrives as the second result.
        Drive.DriveApi.newDriveContents(getGoogleApiClient())
                .setResultCallback((ResultCallback) this);

        return this;
    }

    /**
     * Maps a Folder to the adapter's Drive folder; general returns null.
     */
    public DriveFolder getDriveFolder(Folder folder) {
        DriveFolder f = null;

        switch (folder) {
            case root:
                f = adapter().getDriveFolder(false);
                break;

            case app:
                f = adapter().getDriveFolder(true);
                break;

            case backup:
                f = adapter().getBackupFolder();
                break;

            default:
        }

        return f;
    }

    public CloudAction listChildren(Folder folder) {
        CloudPlugin.debug("$listChildren[%s]", folder);
        return listChildren(getDriveFolder(folder));
    }

    /**
     * The listing result is handled in onFirst by realList; a null folder is reported at once,
     * with no Drive call.
     */
    public CloudAction listChildren(DriveFolder df) {
        runAct = RunAct.list;

        if (df != null)
            df.listChildren(getGoogleApiClient())
                    .setResultCallback((ResultCallback) this);
        else
            errorCallback("listChildren null");

        return this;
    }

    public CloudAction listRootChildren() {
        return listChildren(Folder.root);
    }

    public CloudAction listBackupChildren() {
        return listChildren(Folder.backup);
    }

    /**
     * Queries the whole drive for files not in the trash; with appFolder true it keeps only those
     * whose parents include the app folder.
     */
    public CloudAction list(boolean appFolder) {
        this.appFolder = appFolder;
        runAct = RunAct.list;

        Query.Builder qb = new Query.Builder();
        qb.addFilter(Filters.eq(SearchableField.TRASHED, false));
        CloudPlugin.debug("$list[%s][%s]", appFolder, runAct);

        if (appFolder) {
            DriveFolder appDriveFolder = Drive.DriveApi.getAppFolder(getGoogleApiClient());
            DriveId appid = appDriveFolder.getDriveId();
            qb.addFilter(Filters.in(SearchableField.PARENTS, appid));
        }

        Query query = qb.build();
        Drive.DriveApi.query(getGoogleApiClient(), query)
                .setResultCallback((ResultCallback) this);

        return this;
    }

    /**
     * Deletion takes two calls: the metadata result goes to onFirst, which trashes or deletes in
     * realDelete, and that result reaches onSecond, which reports the id.
     */
    public CloudAction delete(String fileid) {
        runAct = RunAct.delete;
        CloudPlugin.debug("$delete[%s]", runAct);
        DriveId.decodeFromString(fileid).asDriveFile()
                .getMetadata(getGoogleApiClient())
                .setResultCallback((ResultCallback) this);
        return this;
    }

    /**
     * After the sync result, prepareRequest either reports success at once or starts list(false)
     * when listOfFiles is set.
     */
    public CloudAction requestSync(boolean listOfFiles) {
        this.listOfFiles = listOfFiles;
        runAct = RunAct.requestSync;
        CloudPlugin.debug("$requestSync[%s]", runAct);

        Drive.DriveApi.requestSync(getGoogleApiClient()).setResultCallback((ResultCallback) this);

        return this;
    }

    /**
     * Uses the boolean getDriveFolder from CloudBaseAction; the folder result is reported by
     * realCreateFolder.
     */
    public CloudAction createFolder(String title, boolean appFolder) {
        DriveFolder fl = getDriveFolder(appFolder);
        MetadataChangeSet changeSet = CloudPlugin.getFloderMCS(title);
        runAct = RunAct.createFolder;
        CloudPlugin.debug("$createFolder[%s]", runAct);
        fl.createFolder(getGoogleApiClient(), changeSet)
                .setResultCallback((ResultCallback) this);
        return this;
    }

    @Override
    public void run() {
        // Runs on the thread started by prepareContents, so the file copy stays off the thread
        // that delivered the result.
        switch (runAct) {
            case upload:
                realUpload();
                break;

            case download:
                realDownload();
                break;

            default:
        }
    }

    @Override
    public void onProgress(long current, long max) {
        // Multiplies before dividing so whole percents survive integer math, e.g. 50 of 200 bytes
        // gives 50*100/200 = 25.
        int progress = (int) (current * 100 / max);
        CloudPlugin.debug(String.format("Loading[%s] progress: %d percent",
                path, progress));
    }

    /**
     * run reads runAct to pick realUpload or realDownload for these contents.
     */
    public void prepareContents(DriveApi.DriveContentsResult result) {
        driveContents = result.getDriveContents();
        new Thread(this).start();
    }

    public void prepareRequest() {
        if (!listOfFiles)
            okCallback();
        else {
            // onResult counts this result after it returns, so -1 lets the query result issued by
            // list(false) be handled by onFirst as a list result rather than by onSecond, which
            // ignores list.
            callTime = -1;
            list(false);
        }
    }

    /**
     * Checks that the result type matches what runAct expects; a mismatch is reported as invalid
     * rather than cast.
     */
    @SuppressWarnings("unchecked")
    public void onFirst(Result result) {
        boolean invalid = false;

        if (runAct == RunAct.list) {
            if (result instanceof DriveApi.MetadataBufferResult)
                realList(((DriveApi.MetadataBufferResult) result).getMetadataBuffer());
            else
                invalid = true;
        } else if (runAct == RunAct.createFolder) {
            if (result instanceof DriveFolder.DriveFolderResult)
                realCreateFolder(((DriveFolder.DriveFolderResult) result).getDriveFolder());
            else
                invalid = true;
        } else if (is(RunAct.download, RunAct.upload)) {
            if (result instanceof DriveApi.DriveContentsResult)
                prepareContents((DriveApi.DriveContentsResult) result);
            else
                invalid = true;
        } else if (runAct == RunAct.requestSync)
            prepareRequest();
        else if (is(RunAct.delete)) {
            if (result instanceof DriveResource.MetadataResult)
                realDelete(metadata = ((DriveResource.MetadataResult) result).getMetadata());
            else
                invalid = true;
        }

        if (invalid)
            errorCallback("invalid type[%s] of [%s]", runAct);
    }

    /**
     * Returns the file's id as a string, or null when no file is known, since the exception from a
     * null file is swallowed.
     */
    protected String getDriveId(Result result) {
        String s = null;

        try {
            DriveFile df = getDriveFile(result);
            s = df.getDriveId().toString();
        } catch (Exception ex) {
        }

        return s;
    }

    /**
     * Prefers the file from a createFile result, otherwise the driveFile set by download,
     * otherwise null.
     */
    protected DriveFile getDriveFile(Result result) {
        DriveFile df = null;

        if (result instanceof DriveFolder.DriveFileResult)
            df = ((DriveFolder.DriveFileResult) result).getDriveFile();
        else if (driveFile != null)
            df = driveFile;

        return df;
    }

    /**
     * Reports fileId only when an id could be found; otherwise it reports success with no data.
     */
    protected void finalUpload(Result result) {
        String driveId = getDriveId(result);

        if (driveId != null)
            okCallback(CloudPlugin.jo("fileId", driveId));
        else
            okCallback();
    }

    protected void finalDelete() {
        okCallback(CloudPlugin.jo("fileId", metadata.getDriveId()));
    }

    /**
     * Only upload and delete make a second call; for any other act a later result is ignored.
     */
    public void onSecond(Result result) {
        if (runAct == RunAct.upload) {
            finalUpload(result);
        } else if (runAct == RunAct.delete) {
            finalDelete();
        }
    }

    @Override
    public void onResult(Result result) {
        CloudPlugin.debug("$onResult[%s][%d]", runAct, callTime);
        Status status = result.getStatus();

        if (status.isSuccess()) {
            if (callTime == 0)
                onFirst(result);
            else
                onSecond(result);
            // Counted after handling, so the first result sees 0 and prepareRequest's -1 becomes 0
            // again; failed results are not counted.
            callTime++;
        } else
            errorCallback("%s error[%s]", runAct, status.getStatusMessage());
    }

    /**
     * Resolves path to a local file name through the activity, copies the Drive contents into it
     * and reports the file's id; an IOException is logged and reported through errorCallback.
     */
    protected void realDownload() {
        try {
            Uri uri = FileUtil.getUri(path);
            String fileName = FileUtil.getPath(adapter().getActivity(), uri);

            InputStream input = driveContents.getInputStream();
            OutputStream output = new FileOutputStream(fileName);
            BaseUtil.copyFile(input, output, true);
            okCallback(CloudPlugin.jo("fileId", driveFile.getDriveId()));
        } catch (IOException ex) {
            CloudPlugin.error(ex.getMessage());
            errorCallback("download %s error[%s]", path, ex);
        }
    }

    /**
     * Copies the local file into the new contents, titles it with the URI's last path segment and
     * creates it in the chosen folder; any exception becomes an error callback.
     */
    protected void realUpload() {
        try {
            Uri uri = FileUtil.getUri(path);

            OutputStream output = driveContents.getOutputStream();
            BaseUtil.copyFile(getInputStream(uri), output, true);
            String fname = uri.getLastPathSegment();

            MetadataChangeSet meta = new MetadataChangeSet.Builder()
                    .setMimeType(CommonMimeType).setTitle(fname)
                    .build();

            DriveFolder fl = getDriveFolder(appFolder);
            fl.createFile(getGoogleApiClient(), meta, driveContents)
                    .setResultCallback((ResultCallback) this);
        } catch (Exception ex) {
            CloudPlugin.error(ex.getMessage());
            errorCallback("upload %s error[%s]", path, ex);
        }
    }

    /**
     * Hook for subclasses to change an entry before it is listed; returning null leaves it out.
     */
    protected Metadata prepareListFile(Metadata file) {

        return file;
    }

    /**
     * Builds {"flist": [...]} with the name, created and modified times in milliseconds, id,
     * folder flag and size of each entry; an entry whose JSON building throws is dropped without
     * failing the list.
     */
    protected void _realList(MetadataBuffer flist) throws JSONException {
        JSONArray response = new JSONArray();

        for (Metadata file : flist) {
            try {
                file = prepareListFile(file);

                if (file != null)
                    response.put(new JSONObject()
                            .put("name", file.getTitle())
                            .put("createTime", file.getCreatedDate().getTime())
                            .put("modifiedTime",
                                    file.getModifiedDate().getTime())
                            .put("id", file.getDriveId()).put("dir", file.isFolder())
                            .put("size", file.getFileSize()));
            } catch (JSONException es) {
            }
        }

        JSONObject flistJSON = new JSONObject();
        flistJSON.put("flist", response);
        okCallback(flistJSON);
    }

    protected void realCreateFolder(DriveFolder df) {
        okCallback(CloudPlugin.jo("fileId", df.getDriveId()));
    }

    /**
     * The buffer is released in finally whether building the reply succeeded or failed.
     */
    protected void realList(MetadataBuffer flist) {
        try {
            _realList(flist);
        } catch (Exception ex) {
            errorCallback("list file appFolder[%s] error[%s]", appFolder, ex);
        } finally {
            if (flist != null)
                flist.release();
        }
    }

    /**
     * A trashable file not yet in the trash is trashed; otherwise it is deleted outright, and
     * either result reaches onSecond.
     */
    protected void realDelete(Metadata metadata) {
        DriveFile f = metadata.getDriveId().asDriveFile();

        if (metadata.isTrashable() && !metadata.isTrashed()) {
            f.trash(getGoogleApiClient()).setResultCallback((ResultCallback) this);
        } else
            f.delete(getGoogleApiClient()).setResultCallback((ResultCallback) this);
    }
}
