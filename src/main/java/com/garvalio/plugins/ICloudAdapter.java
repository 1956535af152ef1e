package com.garvalio.plugins;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveFolder;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Cloud Adapter Interface, should implements:
 * getActivity(), getGoogleApiClient(), getBackupFolder(), getDriveFolder(), okCallback(), errorCallback(), getInputStream()
 */
public interface ICloudAdapter<R extends CloudBaseAction> {
    interface IAdapter {
        ICloudAdapter adapter();
    }

    Activity getActivity();

    GoogleApiClient getGoogleApiClient();

    InputStream getInputStream(Uri uri) throws FileNotFoundException;

    /**
     * The app folder when the flag is true, otherwise the root folder.
     */
    DriveFolder getDriveFolder(boolean appFolder);

    DriveFolder getBackupFolder();

    /**
     * Varargs allow zero or more JSON results for one action; the boolean is returned to the
     * caller.
     */
    boolean okCallback(R action, JSONObject... objs);

    /**
     * The trailing varargs may carry exceptions or extra strings about the failure.
     */
    boolean errorCallback(R action, String msg, Object... exceptionOrS);
}
