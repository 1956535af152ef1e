/*
 * Holds helpers shared by Drive actions. Each one forwards to the adapter returned by adapter(),
 * and the callbacks pass this so the adapter knows which action finished. Because the class is a
 * ResultCallback and a DownloadProgressListener, a subclass can be registered directly on Drive
 * calls.
 */
package com.garvalio.plugins;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;

abstract class CloudBaseAction<R extends Result> implements
        DriveFile.DownloadProgressListener, ResultCallback<R>, ICloud, ICloudAdapter.IAdapter {
    public GoogleApiClient getGoogleApiClient() {
        return adapter().getGoogleApiClient();
    }

    protected boolean okCallback(JSONObject... data) {
        return adapter().okCallback(this, data);
    }

    /**
     * The format and arguments are handed on as given, together with this action.
     */
    protected boolean errorCallback(String fmt, Object ... args) {
        return adapter().errorCallback(this, fmt, args);
    }

    protected DriveFolder getDriveFolder(boolean appFolder) {
        return adapter().getDriveFolder(appFolder);
    }

    public InputStream getInputStream(Uri uri) throws FileNotFoundException {
        return adapter().getInputStream(uri);
    }
}
