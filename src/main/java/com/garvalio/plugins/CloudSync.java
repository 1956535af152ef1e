/*
 * Synchronizes a set of backup files with a cloud backup folder. startSync builds a CloudMap from
 * the caller's JSON list and the local backup files. A Runner then lists the cloud folder and
 * hands the listing to a new thread, where testAndRequestSync picks a direction for each file and
 * asks Drive to open its contents. Opened contents reach FileData.prepareContents, which queues
 * them in jobList, and waitToSync copies them one by one on the sync thread. Each file leaves
 * runMap once its step is final, and when the map is empty the per-file report goes to okCallback.
 */
package com.garvalio.plugins;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.garvalio.util.BaseUtil;
import com.garvalio.util.Name;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync implements ICloud
{
  CloudPlugin cu;
  CloudMap runMap;
  long time;
  boolean progress;
  String path;
  BlockingQueue<ARunData> jobList;

  public CloudSync(CloudPlugin context) {
    cu = context;
  }

  public void startSync(JSONArray list, String path, boolean progress) {
    this.progress = progress;
    // This field must be set before getRunMap runs, because its local backup scan reads it.
    this.path = path;
    time = System.currentTimeMillis();
    runMap = getRunMap(list);
    listCloudFiles();
  }

  CloudMap getRunMap(JSONArray list) {
    // A null list counts as empty, so only local backup files are added. An entry that is not an
    // object, or whose name or path is empty, adds nothing, and an exception on one entry is
    // swallowed so the rest still load.
    int size = list == null ? 0 : list.length();
    CloudMap runMap = new CloudMap();
    for (int i = 0; i < size; i++) {
      try {
        Object o = list.get(i);
        if (o instanceof JSONObject) {
          String path = BaseUtil.getString((JSONObject) o, Name.path);
          String name = BaseUtil.getString((JSONObject) o, Name.name);
          runMap.add(name, path);
        }
      }
      catch (Exception e) {}
    }
    // Local files are added after the caller's entries, and CloudMap.add keeps the first entry for
    // a name, so a caller-supplied path wins over a local file of the same name.
    List<File> lf = CloudPlugin.listBackupFile(cu.getActivity(), path);
    for (File f : lf) {
      runMap.add(f.getName(), f.getAbsolutePath());
    }
    return runMap;
  }

  public void listCloudFiles() {
    CloudPlugin.info("##Start listCloudFiles");
    new Runner() {
      // Hands the listing to its own thread, so the blocking wait does not run on the thread that
      // delivered it.
      protected void realList(final MetadataBuffer list) {
        Runnable task = new Runnable() {
          public void run() {
            syncFiles(list);
          }
        };
        Thread thread = new Thread(task);
        thread.start();

      }
    }.listBackupChildren();
  }

  protected void syncFiles(MetadataBuffer list) {
    try {
      testAndRequestSync(list);
      waitToSync();
    }
    catch (Exception e) {
      cu.errorCallback("list file progress[%s] error[%s]", progress, e);
    }
    finally {
      // Released only after the whole sync has ended, because FileData entries keep using Metadata
      // taken from this buffer until then.
      if (list != null)
        list.release();
    }
  }

  protected void testAndRequestSync(MetadataBuffer flist) {
    CloudPlugin.info("##Start testAndRequestSync");
    // Created before any contents are requested, so every later addJob finds the queue.
    jobList = new LinkedBlockingQueue<ARunData>();
    FileData fd;
    String name;
    for (Metadata file : flist) {
      fd = null;
      try {
        if (!file.isFolder()) {
          name = file.getTitle();
          if (name == null)
            continue;
          name = name.trim();
          if (BaseUtil.isEmpty(name))
            continue;
          // A cloud file that is not in the map is added under this.path only if isBackupName
          // accepts its name; otherwise it is never downloaded.
          fd = runMap.get(name);
          if (fd == null) {
            if (!CloudPlugin.isBackupName(name)) {
              CloudPlugin.info("##Cloud File[%s]" + "local not exists",
                  name);
              continue;
            }
            String path = BaseUtil.append(this.path, name);
            fd = runMap.add(name, path);
          }
          fd.prepareSync(file);
        }
      }
      catch (Exception e) {
        // A failed entry is set to noSync, which gives step -100 and removes it from runMap, so
        // the wait cannot hang on it.
        if (fd != null) {
          CloudPlugin.error("##File[%s]prepare error", fd.name);
          fd.setSyncType(SyncType.noSync);
        }
      }
    }
    // Files that still have no sync type were not matched by any cloud file, and testUpload
    // uploads each one that exists locally.
    runMap.testUpload();
    CloudPlugin.info("##end testAndRequestSync,runMap[%d]list[%d]",
        runMap.size(), runMap.list.size());
  }

  protected void waitToSync() {
    ARunData data = jobList.peek();
    CloudPlugin.info("##Start waitToSync,size[%d]", jobList.size());
    while (true) {
        try {
          if (isDone())
              break;
          // The five-second timeout makes isDone get rechecked even when no job arrives; RunDone
          // only wakes the poll early.
          data = jobList.poll(5, TimeUnit.SECONDS);
          if (data != null && !(data instanceof RunDone)) {
            FileData fd = data.data;
            if (fd != null && data.dcr != null) {
                fd.syncFile(data.dcr);
            }
          } 
        } catch(Exception e) {
          BaseUtil.error(e, "Runner take queue error[%s]", e);    
        }
    }
    CloudPlugin.info("##synFile done");
    cu.okCallback(runMap.getProcessData());
  }

  protected boolean isDone() {
    return runMap == null || runMap.isDone();
  }

  void addJob(ARunData data) {
      try {
          jobList.offer(data);
      } catch (Exception e) {
          CloudPlugin.error("Runner addJob queue error[%s]", e);
      }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    cu = null;
    if (runMap != null)
      runMap.clear();
    runMap = null;
    jobList = null;
  }

  class ARunData {
    FileData data;
    DriveApi.DriveContentsResult dcr;   
  }
  
  class RunData extends ARunData {
    public RunData(FileData data, DriveApi.DriveContentsResult dcr) {
        this.data = data;
        this.dcr = dcr;
    }
  }
  
  class RunDone extends ARunData {
  
  }

  abstract class Runner<R extends Result> extends CloudAction<R>
  {
    @Override
    public ICloudAdapter adapter() {
      return cu;
    }
  }

  /**
   * Keys are lower-cased names, so lookups ignore case. The map holds only files still pending,
   * while list keeps every file ever added, for reports and progress totals. The sync thread and
   * the Drive callbacks both change it, so its lookups and changes are synchronized.
   */
  class CloudMap extends HashMap<String, FileData>
  {
    private static final long serialVersionUID = 1L;
    List<FileData> list = new ArrayList<FileData>();

    public CloudMap() {
    }

    /**
     * Reports every file ever added, finished or not, with its last step, plus the milliseconds
     * since startSync; returns null if building the JSON fails.
     */
    public JSONObject getProcessData() {
      try {
        JSONArray ja = new JSONArray();
        for (FileData fd : list) {
          ja.put(fd.getJSONObject());
        }
        long used = System.currentTimeMillis() - time;
        return new JSONObject().put("files", ja).put("used", used)
            .put("done", true);
      }
      catch (Exception e) {
        CloudPlugin.warn("getProcessData error[%s]", e);
      }
      return null;
    }

    @Override
    public void clear() {
      super.clear();
      if (list != null)
        list.clear();
    }

    String key(String name) {
      return name == null ? "" : name.toLowerCase();
    }

    public synchronized FileData get(String name) {
      return super.get(key(name));
    }

    public synchronized FileData remove(String name) {
      return super.remove(key(name));
    }

    /**
     * Returns null for an empty name or path. A trimmed name that matches an existing key,
     * ignoring case, returns that entry unchanged.
     */
    public synchronized FileData add(String name, String path) {
      if (BaseUtil.isOneOfEmpty(path, name)) {
        CloudPlugin.error("file invalid[%s][%s]", name, path);
        return null;
      }
      name = name.trim();
      FileData fd = get(name);
      if (fd == null) {
        fd = new FileData(path, name);
        put(key(name), fd);
        list.add(fd);
      }
      return fd;
    }

    /**
     * Walks the full list rather than the map; an entry whose sync type is still null gets an
     * upload as a new cloud file.
     */
    public void testUpload() {
      for (FileData fd : list) {
        if (fd.isSyncType(null))
          fd.upload();
      }
      CloudPlugin.debug("sync file size=[%d],total file size=[%d]",
          size(), list.size());
    }

    public synchronized boolean isDone() {
      int size = size();
      return size <= 0;
    }

  }

  public class FileData extends FileAction
  {
    /**
     * Last step code: 0 or 1 while pending, 2 when copied, and negative for noSync (-100) or a
     * failure.
     */
    int step;

    public FileData(String fullName, String name) {
      super(fullName, name);
    }

    @Override
    public ICloudAdapter adapter() {
      return cu;
    }

    public JSONObject getJSONObject() throws JSONException {
      return new JSONObject().put("name", name).put("path", path)
          .put("size", size).put("step", step);
    }

    @Override
    public void prepareContents(DriveApi.DriveContentsResult dcr) {
      // No contents means the open failed, so step -101 takes the file out of runMap.
      if (dcr == null) {
        setStep(-101);
      } else {
        addJob(new RunData(this, dcr));
      }
    }

    public void progress() {
      try {
        if (!CloudSync.this.progress)
          return;
        // Example: 5 files added with 2 finished gives total 5 and remaining 3.
        int total = runMap.list.size();
        int remaining = runMap.size();
        CloudPlugin.debug("##progress[%s][%d]/[%d]", name, remaining,
            total);
        JSONObject jo = new JSONObject().put("name", name)
            .put("total", total).put("remaining", remaining);
        cu.keepCallbackResult(jo);
      }
      catch (Exception e) {}
    }

    @Override
    public void setStep(int code) {
      step = code;
      // Codes 0 and 1 keep the file pending, while 2 and any negative code remove it. The removal
      // that empties the map queues RunDone to end waitToSync.
      if (code < 2 && code >= 0 || runMap == null) {
        return;
      }

      FileData fd = runMap.remove(name);

      if (fd != this || fd == null) {
        CloudPlugin.error("##setStep(%d)[%s]%s", code, name,
            fd == null ? "null" : "not this");
      }
      if (runMap.isDone()) {
        addJob(new RunDone());
      }
      progress();
    }

  }
}
