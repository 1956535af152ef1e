/*
 * Gives read or write access to a zip archive behind an Android content URI, depending on the mode
 * fixed at construction. In write mode, entries are streamed into a ZipOutputStream on the URI's
 * output stream. In read mode, the archive is opened from a file path when one can be found;
 * otherwise it is copied into a temp file first, and a ThreadProgress reports to the listener
 * during the copy. Once opened, every entry is indexed by its exact name and by its BaseUtil.key
 * form, so reads can pull an entry into a String or copy it to another URI. close releases the
 * streams and drops the index.
 */
package com.garvalio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.garvalio.plugins.ZipPlugin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class Zip {
    /**
     * Set once; open and close both depend on it, so one instance never mixes reading and writing.
     */
    public final boolean write;
    Context context;
    ZipPlugin zipPlugin;
    ZipFile zip;
    ZipOutputStream zos;
    ContentResolver contentResolver;
    /**
     * Holds two keys per entry, the raw name and its BaseUtil.key form; when two names share a
     * key, the later entry wins, while list keeps both.
     */
    Map<String, ZipEntry> map;
    List<ZipEntry> list;
    File tempFile;
    Uri zipUri;
    /**
     * The entry last opened for writing; addFile checks it to decide whether to start a new entry.
     */
    String currentPath;
    ProgressListener listener;

    public Zip(ZipPlugin pluginZip, Uri uri, boolean write, ProgressListener listener) throws IOException {
        this.zipPlugin = pluginZip;
        this.context = pluginZip.getActivity();
        this.contentResolver = context.getContentResolver();
        this.write = write;
        this.zipUri = uri;
        this.listener = listener;

        open();
    }

    // Looks up the entry by its exact name first, then by its normalized key.
    ZipEntry getEntry(String path) throws IOException {
        ZipEntry ze = map.get(path);
        if(ze == null) {
            ze = map.get(BaseUtil.key(path));
        }
        return ze;
    }

    /**
     * A null result from the path-based attempt, whether the name is empty or opening fails, leads
     * to the temp-copy fallback.
     */
    void open() throws IOException {
        if(write) {
            OutputStream os = contentResolver.openOutputStream(zipUri);
            this.zos = new ZipOutputStream(new BufferedOutputStream(os));
        } else {
            String name = FileUtil.getSmartFilePath(context, zipUri);
            zip = prepareZipFile(name);
            if(zip == null) {
                zip = prepareTempZipFile();
            }
        }
    }

    ZipFile prepareTempZipFile() throws IOException {
        InputStream is = null;
        FileOutputStream fo = null;
        ThreadProgress tp = null;
        ZipFile zf = null;
        try {
            // Every 200 ms the background thread reports a rolling value that steps by 2 (0, 2, …
            // 98, then 0 again) until startCopy stops it.
            tp = new ThreadProgress(200, 2);
            is = this.contentResolver.openInputStream(zipUri);
            if (is == null) {
                throw new FileNotFoundException(zipUri.getPath());
            }

            File dir = this.zipPlugin.getTempDirectoryFile();
            // The name is fixed, so each fallback open overwrites the previous copy in the
            // plugin's temp directory.
            File temp = new File(dir, "temp.zip");

            fo = new FileOutputStream(temp);
            // Stops the rolling thread before the copy so the two progress sources don't
            // interleave; copy progress then goes through tp's setProgress.
            tp.startCopy();
            FileUtil.copyFile(is, fo, tp, false);

            ZipFile zipFile = new ZipFile(temp);
            zf = prepareZipFile(zipFile);
        } catch (Exception e) {
            BaseUtil.error("openZip[%s] error[%s]", zipUri, e);
            throw e;
        } finally {
            // Runs on success and on failure, so both streams are closed and the rolling thread
            // ends even when the exception is rethrown.
            BaseUtil.close(is, fo, tp);
        }
        return zf;
    }

    ZipFile prepareZipFile(String name) throws IOException {
        ZipFile zf = null;
        try {
            if(!FileUtil.isEmpty(name)) {
                zf = prepareZipFile(new ZipFile(name));
            }
        } catch (Exception e) {
            BaseUtil.error("openZip[%s] error[%s]", name, e);
        }
        return zf;
    }

    ZipFile prepareZipFile(ZipFile zipFile) {
        Enumeration<? extends ZipEntry> ens = zipFile.entries();
        // The total sent to the listener comes from the archive's entry count, and the second
        // argument is how many entries are indexed so far.
        int total = zipFile.size();
        this.map = new HashMap<>();
        this.list = new ArrayList<>();
        while(ens.hasMoreElements()) {
            ZipEntry ze = ens.nextElement();
            if(ze != null) {
                this.list.add(ze);
                String name = ze.getName();
                this.map.put(name, ze);
                this.map.put(BaseUtil.key(name), ze);
                if(listener != null) {
                    listener.setProgress(total, list.size(), name);
                }
            }
        }
        return zipFile;
    }

    public Map<String, ZipEntry> getMap() {
        return map;
    }

    public void addFile(String path, String content) throws IOException {
        // When consecutive calls use the same path, the text is appended to one entry. After
        // zipFile, an addFile with the same zippath continues that file's entry.
        if(currentPath == null || !path.equals(currentPath)) {
            zos.putNextEntry(new ZipEntry(path));
        }
        zos.write(content.getBytes(BaseUtil.UTF8));
        currentPath = path;
    }

    public long zipFile(String zippath, String filePath) throws IOException {
        InputStream is = null;
        try {
            is = FileUtil.getInputStreamFromUriString(filePath, zipPlugin.cordova);
            zos.putNextEntry(new ZipEntry(zippath));
            // The return value is the number of bytes copied from the source URI into the new
            // entry.
            long readed = BaseUtil.copyFile(is, zos, false);
            currentPath = zippath;
            return readed;
        } finally {
            BaseUtil.close(is);
        }
    }

    public long unzipFile(String nameOrIndex, String tofile) throws IOException {
        ZipContent zc = getZipContent(nameOrIndex, tofile);
        return zc.length;
    }

    public String getFileContent(String nameOrIndex) throws IOException {
        ZipContent zc = getZipContent(nameOrIndex, null);
        return zc.content;
    }

    /**
     * The stream is not closed here; the caller must close it, and it belongs to the open ZipFile.
     */
    public InputStream getInputStream(String nameOrIndex) throws IOException {
        ZipEntry ze = getEntry(nameOrIndex);
        if(ze == null) {
            throw new FileNotFoundException(nameOrIndex);
        }
        return this.zip.getInputStream(ze);
    }

    public ZipContent getZipContent(String nameOrIndex, String filePath) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        ByteArrayOutputStream baos = null;
        ZipContent zcResult = new ZipContent();
        try {
            ZipEntry ze = getEntry(nameOrIndex);
            if(ze == null) {
                throw new FileNotFoundException(nameOrIndex);
            }

            is = this.zip.getInputStream(ze);
            if(is == null) {
                throw new FileNotFoundException(nameOrIndex);
            }
            // An empty target keeps the bytes in memory and decodes them as UTF-8; otherwise they
            // are written to the URI and content stays null.
            if(FileUtil.isEmpty(filePath)) {
                os = baos = new ByteArrayOutputStream();
            } else {
                os = FileUtil.getOutputStreamFromUriString(filePath, zipPlugin.cordova);
            }

            zcResult.length = BaseUtil.copyFile(is, os, false);
            if(baos != null) {
                zcResult.content = new String(baos.toByteArray(), BaseUtil.UTF8);
            }
        } finally {
            BaseUtil.close(is, os);
        }
        return zcResult;
    }

    public List<ZipEntry> listFiles() {
        return list;
    }

    /**
     * Only one of zos and zip is set, depending on the mode. Once the index is nulled, getMap and
     * listFiles return null.
     */
    public void close() {
        BaseUtil.close(zos, zip);
        if(map != null) {
            map.clear();
        }
        if(list != null) {
            list.clear();
        }
        list = null;
        map = null;
    }

    // Reports a rolling progress from a background thread until the copy starts,
    // then reports the copy progress itself.
    class ThreadProgress implements Runnable, Closeable, BaseUtil.CopyProgress {
        /**
         * Amount added to count on each tick of the rolling loop.
         */
        int add;
        int count;
        int copyCount;
        /**
         * Pause between rolling reports, in milliseconds.
         */
        long sleep;
        /**
         * This flag is written by the caller's thread and read by the run loop, so it is volatile.
         */
        volatile boolean threadStart;
        public ThreadProgress(long sleep, int add) {
            start(sleep, add);
        }

        void start(long sleep, int add) {
            // Set before the thread starts so that run's loop sees true on its first check.
            threadStart = true;
            count = 0;
            this.add = add;
            this.sleep = sleep;
            new Thread(this).start();
        }

        @Override
        public void setProgress(int progressTotal, int progressCount) {
            if(listener != null) {
                int ct;
                // With an unknown total, the counter counts every call and the listener is called
                // once for every ten. With a known total, it gets percent steps only as they rise.
                // For example, a count of 150 out of 400 reports 37 when copyCount is below 37.
                if(progressTotal <= 0 && copyCount++ % 10 == 0) {
                    // Short-circuiting means copyCount is bumped only when the total is unknown,
                    // and the value reported is the post-increment one: the 1st call reports 1,
                    // the 11th reports 11.
                    listener.setProgress(progressTotal, copyCount, "#copyFile");
                } else if(progressTotal > 0 && (ct = (int) (progressCount * 100L / progressTotal)) > copyCount) {
                    listener.setProgress(progressTotal, copyCount=ct, "#copyFile");
                }
            }
        }

        void showProgress(int add) {
            if(listener != null) {
                // Reports before adding, so the first value is 0; the modulo keeps values in 0–99.
                listener.setProgress(-1, count % 100, "#copyFile");
            }
            count += add;
        }

        @Override
        public void run() {
            // Interrupts are swallowed, so the loop ends only after stop clears the flag, at most
            // one sleep later.
            while(threadStart) {
                try {
                    showProgress(add);
                    Thread.sleep(sleep);
                } catch (InterruptedException ie) {
                }
            }
        }

        void startCopy() {
            copyCount = 0;
            stop();
        }

        void stop() {
            threadStart = false;
        }

        @Override
        public void close() {
            stop();
        }
    }

    /**
     * length is the byte count copied from the entry; content is set only when the entry was read
     * into memory.
     */
    public class ZipContent {
        long length;
        String content;
    }

    public interface ProgressListener {
        /**
         * total is -1 for rolling progress; name is "#copyFile" for copy progress and the entry
         * name while indexing.
         */
        void setProgress(int total, int prog, String name);
    }
}
