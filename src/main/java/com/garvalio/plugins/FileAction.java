/*
 * Syncs one file between local storage and the cloud. It picks download, upload or no sync by
 * comparing the local last-modified time with the time stored in the cloud file's FileModified
 * property, then opens the Drive contents in the matching mode. The opened contents later come to
 * syncFile, which copies the bytes and reports through the abstract setStep. An upload stores the
 * local time as FileModified, and a download sets the local time to the cloud one, so the next
 * comparison finds them equal. The sync type can be set only once per object.
 */
package com.garvalio.plugins;

import android.net.Uri;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.garvalio.util.BaseUtil;
import com.garvalio.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONObject;

public abstract class FileAction extends CloudAction<Result>
{
  String name;
  long size;
  private SyncType syncType;
  
  public FileAction(String path, String name) {
    this.path = path;
    this.name = name;
  }
  
  public void prepareSync(Metadata metadata) {
    // When the same name appears more than once in the cloud, only the first copy is synced: its
    // contents are already being opened, with its sync type set, so no later copy is opened again.
    if (this.metadata != null) {
      long ot = getCloudTime(this.metadata);
      long nt = getCloudTime(metadata);
      if (ot>nt || syncType != null) {
          return;
      }
    }
    this.metadata = metadata;
    if (!isFileExists())
      download(metadata);
    else {
      int rc = testCloudLocalFile(metadata);
      // When the local copy seems newer, equal sizes count as unchanged. Example: cloud time 1000,
      // local time 2000 and both 4096 bytes give rc 0 and no sync.
      if (rc<0) {
          long cs=getCloudFileSize();
          long ls=getFileSize();
          if (cs==ls) rc=0;
      }
      if (rc==0) {
        setSyncType(SyncType.noSync);
        CloudPlugin.info("##prepareSync,File [%s]"+ "same no sync", name);
      } else if (rc>0) {
        download(metadata);
      } else {
        upload(metadata); 
      }
    }
  }

  public void download(Metadata md) {
    CloudPlugin.info("##prepareSync,download[%s]", name);
    openContent(md, SyncType.download);
  }

  /**
   * Writes into the existing cloud file, and openContent sets metadata, so updateCloudDate commits
   * to that file instead of creating one.
   */
  public void upload(Metadata md) {
    if (testFileExist()) {
      CloudPlugin.info("##prepareSync,local new, upload[%s]", name);
      openContent(md, SyncType.upload);
    } else {
      setSyncType(SyncType.noSync);
      CloudPlugin.info("##prepareSync,!!local not exists,no upload[%s]", name);
    }
  }

  /**
   * Used for a file with no cloud copy. Nothing here sets metadata, and when metadata is null
   * updateCloudDate creates a new file in the backup folder.
   */
  public void upload() {
      if (testFileExist()) {
          CloudPlugin.info("##prepareSync,cloud not exists," +
              "upload[%s]", name);
        setSyncType(SyncType.upload);
        Drive.DriveApi.newDriveContents(getGoogleApiClient()).setResultCallback(this);
      } else {
        setSyncType(SyncType.noSync);
        CloudPlugin.info("##prepareSync,local not exists,no upload[%s]", name);
      }
  }

  void openContent(Metadata md, SyncType st) {
    // The sync type is set before the open, so step and runAct are already in place when the
    // result arrives.
    Integer it = st == SyncType.download ? DriveFile.MODE_READ_ONLY
        : DriveFile.MODE_WRITE_ONLY;
    setSyncType(st);
    metadata = md;
    driveFile = md.getDriveId().asDriveFile();
    driveFile.open(getGoogleApiClient(), it, this).setResultCallback(this);   
  }
  
  protected void syncFile(DriveApi.DriveContentsResult dcr) {
    try {
      if (runAct == RunAct.download || runAct == RunAct.upload) {
        DriveContents dcs = dcr.getDriveContents();
        if (runAct == RunAct.download) {
            Uri uri = FileUtil.getUri(path);
            String path = FileUtil.getPath(adapter().getActivity(), uri);
            InputStream in = dcs.getInputStream();
            OutputStream out = new FileOutputStream(path);
            size = BaseUtil.copyFile(in, out, true);
            // Setting the local time to the cloud FileModified value makes the next
            // testCloudLocalFile return 0 for this file.
            updateLocalDate();
            setStep(2);
        } else {
            Uri uri = FileUtil.getUri(path);
            OutputStream out = dcs.getOutputStream();
            size = BaseUtil.copyFile(adapter().getInputStream(uri), out, true);
            // For an upload, step 2 comes from finalUpload instead of here.
            updateCloudDate(dcs);
        }
        CloudPlugin.info("##%s syncFile[%s]size[%d]", runAct, this.name, this.size);
      } else {
        // Any other action has nothing to copy and is marked done.
        setStep(2);
      }
    } catch (Exception e) {
      setStep(-103);
      CloudPlugin.error("##%s file[%s]error:%s", runAct, name, e);
    }
  }

  /**
   * Returns -1 when there is no metadata, no custom properties, or no FileModified value.
   */
  public static long getCloudTime(Metadata metadata) {
    long l=-1;
    if (metadata != null) {
      Map<CustomPropertyKey, String> map = metadata.getCustomProperties();
      if (map != null) {
        String s=map.get(FileModified);
        if (s!=null) {
          l=BaseUtil.parseLong(s, -1l);
        }
      }    
    }   
    return l;
  }
  
  public void updateLocalDate() {
    long time=getCloudTime(metadata);
    if (time>0) {
      setFileDate(time);
    } else {
      CloudPlugin.warn("updateLocalDate [%s]time <= 0", name );
    }
  }
  
  public void updateCloudDate(DriveContents dcs) {
    DriveFolder uploadFolder = adapter().getBackupFolder();
    long filedate = getFileTime();
    final MetadataChangeSet mcs = new MetadataChangeSet.Builder()
    .setMimeType(CommonMimeType).setTitle(name)
    .setCustomProperty(FileModified, String.valueOf(filedate))
    .build();
    if (metadata != null) {
      dcs.commit(getGoogleApiClient(), mcs).setResultCallback(this);
    } else {
      uploadFolder.createFile(
          adapter().getGoogleApiClient(), mcs, dcs).setResultCallback(this);
    }
  } 
  
  /**
   * Returns 1 when the cloud copy is newer and -1 when the local one is newer. It returns 0 when
   * the times are equal or either is not positive. Example: cloud 2000 and local 1000 give 1, a
   * download.
   */
  protected int testCloudLocalFile(Metadata file) {
    long ct=getCloudTime(file);
    long dt=getFileTime();
    int rc=0;
    if ((ct>0) && (dt>0)) {
      if (ct>dt) rc=1; else if (ct<dt) rc=-1;
    }
    return rc;
  }
  
  /**
   * Null when the path does not resolve to a file; the size and time getters then return -1.
   */
  public File getFile() {
    String fn=FileUtil.getFilePath(adapter().getActivity(), path);
    return fn==null?null:new File(fn);
  }
  
  public boolean isFileExists() {
    File f=getFile();
    return f==null?false:f.exists();
  }
  
  public long getFileTime() {
    File f=getFile();
    return f==null?-1:f.lastModified();
  }
  
  public long getCloudFileSize() {
    return metadata==null?-1:metadata.getFileSize();
  }
  
  public long getFileSize() {
    File f=getFile();
    return f==null?-1:f.length();
  }
  
  public void setFileDate(long time) {
    try {
      File f=getFile();
      if (f!=null) f.setLastModified(time);
    } catch (Exception e) {
      CloudPlugin.debug("[%s]setFileDate error:%s",path,e);
    }
  }




  @Override
  protected void finalUpload(Result result) {
    setStep(2);
  }


  @Override
  public void onProgress(long bytesDownloaded, long bytesExpected) {
    int p = bytesExpected > 0 ? (int) (100*bytesDownloaded/bytesExpected) : 0;
  }
  @Override
protected boolean okCallback(JSONObject... datas) {
    return true;
  }

  /**
   * Any failure reported for this file ends it with step -104.
   */
  @Override
  protected boolean errorCallback(String fmt, Object... args) {
    CloudPlugin.warn("[%s]%s,error:%s", runAct, name, BaseUtil.fmt(fmt, args));
    setStep(-104);
    return true;
  }

  abstract public void setStep(int step);

  public boolean isSyncType(SyncType st) {
    return syncType == st;
  }
  /**
   * Only the first call takes effect, and later calls just warn. A null type, or one ordered
   * before noSync, sets step 0; noSync and any type after it set -100. runAct becomes the RunAct
   * constant of the same name.
   */
  public void setSyncType(SyncType st) {
    if (syncType != null) {
        CloudPlugin.warn("already setSyncType[%s]", name);
    } else {
      syncType = st;
      setStep(st==null || st.ordinal() < SyncType.noSync.ordinal() ? 0 : -100);
      if (st!=null) runAct = BaseUtil.getEnum(RunAct.class, st.name());
    }
  }
  
  /**
   * An exception while checking counts as the file not existing.
   */
  public boolean testFileExist() {
    boolean rc=false;
    try {
      rc=isFileExists();
    }
    catch (Exception e) {}
    return rc;
  }
}
