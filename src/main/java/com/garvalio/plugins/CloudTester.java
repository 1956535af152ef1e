/*
 * Runs a check or cleanup of backup files chosen by the action string and answers once with what
 * it found. The constructor starts it: "test" lists local and then cloud files, "removel" deletes
 * local files of a known type, "removec" deletes such cloud files, and "remove" does both. Any
 * other action sends no reply. Each visited file becomes a JSON record in local or cloud, and
 * reply sends both lists. The cloud side is asynchronous, so its reply comes from the listing
 * callback, from _testAll, or from the last delete result.
 */
package com.garvalio.plugins;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.garvalio.util.BaseUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudTester implements ICloud
{
  CloudPlugin cu;
  String action;
  int cloudSize;

  List<JSONObject> local;
  List<JSONObject> cloud;
  Map<String, DriveRemover> removeMap;

  public CloudTester(CloudPlugin context, String action) {
    cu = context;
    local = new ArrayList<JSONObject>();
    cloud = new ArrayList<JSONObject>();
    this.action = action;
    run();
  }

  public void run() {
    if (BaseUtil.equals(action, "removec")) {
      removeCloud();
    } else if (BaseUtil.equals(action, "removel")) {
      // The local scan finishes inside removeLocal, so the reply can follow straight after it.
      removeLocal().reply();
    } else if (BaseUtil.equals(action, "remove")) {
      removeLocal().removeCloud();
    } else if (BaseUtil.equals(action, "test")) {
      testLocal().testCloud();
    }
  }
  
  public void reply() {
    JSONObject jo = new JSONObject();
    BaseUtil.put(jo, "action", this.action);
    BaseUtil.put(jo, "local", new JSONArray(local));
    BaseUtil.put(jo, "cloud", new JSONArray(cloud));
    cu.okCallback(jo);
  }
  
  void addLocal(boolean rc, String name, String time) {
    append(true, rc, name, time, null);
  }
  
  void addCloud(boolean rc, String name, String time) {
    append(false, rc, name, time, null);
  }
  void addCloud(boolean rc, String name, String time, String error) {
    append(false, rc, name, time, error);
  }
  
  /**
   * Each record holds rc (success), time and name, and it holds error only when one was given.
   */
  void append(boolean local, boolean rc, String name, String time, String error) {
    JSONObject jo = new JSONObject();
    BaseUtil.put(jo, "rc", rc);
    BaseUtil.put(jo, "time", time);
    BaseUtil.put(jo, "name", name);
    if (error!=null) BaseUtil.put(jo, "error", error);
    if (local)
      this.local.add(jo);
    else
      cloud.add(jo);
    
  }

  public CloudTester removeLocal() {
    return _testLocal(true);
  }
  
  public CloudTester testLocal() {
    return _testLocal(false);
  }

  public CloudTester removeCloud() {
    return _testCloud(true);
  }
  
  public CloudTester testCloud() {
    return _testCloud(false);
  }
  
  CloudTester _testLocal(boolean remove) {
    File root = cu.getActivity().getExternalFilesDir(null);
    new FileTest(root, remove);
    return this;
  }
  
  CloudTester _testCloud(final boolean remove) {
    Runner r =
    new Runner()
    {
      protected void _realList(final MetadataBuffer flist) throws JSONException {
        int count = flist.getCount();
        // An empty cloud folder replies at once, since _testAll is not reached.
        if (count <= 0) {
          CloudTester.this.reply();
          return;
        }
        CloudTester.this._testAll(flist, remove);
      }
    };
    CloudPlugin.info("start %s cloud", action);
    r.listBackupChildren();
    return this;
  }

  protected void _testAll(final MetadataBuffer flist, boolean remove) {
    removeMap = new HashMap<String, DriveRemover>();
    String name=null;
    String ft=null;
    String time=null;
    cloudSize = 0;
    for (Metadata file : flist) {
      try {
        // cloudSize counts every entry, valid or not, and is the total shown in the delete
        // progress log.
        cloudSize++;
        time = BaseUtil.getDateTimeString(FileAction.getCloudTime(file));
        name = file.getTitle();
        String id=file.getDriveId().toString();
        // An entry with no title or no Drive id is recorded as a failure and skipped.
        if (BaseUtil.isOneOfEmpty(name, id)) {
          addCloud(false, name, time, "name or id empty");
          continue;
        }
        if (!file.isFolder()) {
          ft=CloudPlugin.getFileType(name);
          if (ft!=null) {
            // Only non-folder files whose name has a known type are deleted or listed as valid.
            // The DriveRemover puts its id in removeMap in its constructor, before its result
            // callback is attached.
            if (remove) {
              DriveResource df = file.getDriveId().asDriveResource();
              df.delete(cu.getGoogleApiClient()).setResultCallback(new DriveRemover(name, id, time));
            } else {
              addCloud(true, name, time);
            }
            continue;            
          }
        }
        // Folders and untyped files are left alone and recorded with rc true and a note.
        addCloud(true, name, time, "folder or not valid file");
      }
      catch (Exception e) {
        CloudPlugin.error("error removeAll[%s]", e);
        addCloud(false, name, time, e.toString());
      }
      finally {
        // This also runs on continue, so every entry is logged.
        CloudPlugin.info("[%s][%s]cloud", name, time);
      }
    }
    // In remove mode the reply comes from the last DriveRemover callback, or from here when no
    // delete was sent.
    if (!remove || removeMap.isEmpty()) reply();    
  }
  
  class DriveRemover implements ResultCallback<Status> {
    String id, name, time;
    public DriveRemover(String name, String id, String time) throws JSONException {
      this.time=time;
      this.name=name;
      removeMap.put(this.id=id, this);
    }
    /**
     * Records the outcome, with the status message on failure, and replies once no delete is still
     * pending. Example: after three deletes are sent, the first result leaves size 2.
     */
    public void onResult(Status status) {
      boolean rc = status.isSuccess();
      String error = rc ? null : status.getStatusMessage();
      addCloud(rc, name, time, error);
      removeMap.remove(id);
      int size=removeMap.size();
      CloudPlugin.info("%s cloud[%s][%d/%d]:%s", action, name, size, cloudSize, 
          error==null?"":error);
      if (size <= 0)
        reply();
    }

  }

  class FileTest implements FileFilter {
    boolean remove;
    File root;
    int len;
    
    /**
     * The scan runs in the constructor. listFiles serves only to visit files: accept always
     * returns false, so nothing is collected.
     */
    public FileTest(File root, boolean remove) {
      this.root=root;
      this.remove=remove;
      // Names are stored relative to root, so with root /a/files the file /a/files/x/b.db becomes
      // x/b.db.
      len=root.getPath().length();
      CloudPlugin.info("start %s local", action);
      root.listFiles(this);
    }
    public boolean accept(File file) {
      boolean rc=false;
      try {
        String filename=file.getPath().substring(len+1);
        String type=CloudPlugin.getFileType(filename);
        String time=BaseUtil.getDateTimeString(file.lastModified());
        boolean isRoot=root.equals(file.getParentFile());
        // Only directories directly under root are descended into, so the scan goes one level
        // deep. A directory's children are visited before the directory itself is deleted or
        // recorded.
        if (file.isDirectory()) {
          if (isRoot)
            file.listFiles(this);
        }
        if (remove && type!=null) {
          rc=file.delete();
        }
        CloudPlugin.info("[%s][%s]local,remove[%s]",filename, time, rc);
        addLocal(rc, filename, time);
      } catch (Exception e) {
        CloudPlugin.error(e);
      }
      return false;
    }  
    
  }

  abstract class Runner<R extends Result> extends CloudAction<R>
  {
    @Override
    public ICloudAdapter adapter() {
      return cu;
    }

  }


}
