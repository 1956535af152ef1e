/*
 * Keeps app settings in the private SharedPreferences file named by Name.SharedPerf. one(Context)
 * lazily creates a single shared instance, and its constructor loads the service, debug and index
 * keys into a Setting. The saveConfig overloads write either a single key or the whole Setting,
 * and each one commits at once. A bar rectangle is also kept, but only in memory; it has a default
 * and is never written to preferences.
 */
package com.garvalio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;

import java.util.ArrayList;

public class ConfigUtil extends BaseUtil {

    protected static ConfigUtil configUtil;
    /**
     * Synchronized so that concurrent first calls build only one instance. Later calls ignore c
     * and return the stored instance.
     */
    public static synchronized ConfigUtil one(Context c) {
        if(configUtil==null) {
            configUtil = new ConfigUtil(c);
        }

        return configUtil;
    }

    /**
     * Not synchronized, and returns null until one(Context) has run at least once.
     */
    public static ConfigUtil get() {
        return configUtil;
    }

    public static class Entry {
        CharSequence name;
        String value;
        public Entry(CharSequence n, String v) {
            name = n;
            value = v;
        }
    }
    /**
     * add returns the list itself so calls can be chained; for example, new Entrys().add(a,
     * "1").add(b, "2") holds two entries in that order.
     */
    public static class Entrys extends ArrayList<Entry> {

        private static final long serialVersionUID = 4193487415293427225L;

        Entrys add(CharSequence n, String v) {
            super.add(new Entry(n, v));
            return this;
        }
    }

    /**
     * These defaults (service false, debug true, index 0) are also the values readConfigure keeps
     * for any key the preferences lack.
     */
    public static class Setting {

        public boolean service = false;
        public boolean debug = true;
        public int index = 0;
    }


    Context context;
    Setting currentSetting;
    protected ConfigUtil(Context context) {
        this.context = context;
        readConfigure();
    }

    /**
     * With the default service false this returns true. It throws if currentSetting is null, which
     * the constructor prevents.
     */
    public boolean isStopOnTerminate() {
        return !currentSetting.service;
    }
    public Setting getSetting() {
        return currentSetting;
    }

    public void saveConfig(CharSequence name, float value) throws Exception {
        getPreferences().edit()
        .putFloat(name.toString(), value).commit();
    }

    public void saveConfig(CharSequence name, boolean value) throws Exception {
        getPreferences().edit()
        .putBoolean(name.toString(), value).commit();
    }

    public void saveConfig(CharSequence name, int value) throws Exception {
        getPreferences().edit()
        .putInt(name.toString(), value).commit();
    }
    public void saveConfig(CharSequence name, long value) throws Exception {
        getPreferences().edit()
        .putLong(name.toString(), value).commit();
    }
    /**
     * A null value writes nothing, so any earlier stored string for that key stays. Otherwise the
     * value's toString form is stored.
     */
    public void saveConfig(CharSequence name, Object value) throws Exception {
        if (value != null) {
            getPreferences().edit()
            .putString(name.toString(), value.toString()).commit();
        }
    }
    /**
     * The key names here must match those read in readConfigure(sp, setting); renaming one side
     * alone breaks the round trip. All three puts go out in a single commit.
     */
    public void saveConfig(SharedPreferences.Editor edit, Setting setting) throws Exception {
        edit.putBoolean(Name.service.toString(), setting.service);

        edit.putBoolean(Name.debug.toString(), setting.debug);

        edit.putInt(Name.index.toString(), setting.index);
        edit.commit();
    }


    public void saveConfig() throws Exception {
        SharedPreferences sp = getPreferences();
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                // Saving before any read persists the defaults false, true and 0.
                if (currentSetting == null) {
                    currentSetting = new Setting();
                }
                saveConfig(edit, currentSetting);
            }
        }
    }

    /**
     * Each field's current value is passed as the default, so a missing key leaves that field
     * unchanged rather than resetting it.
     */
    void readConfigure(SharedPreferences sp, Setting setting) {
        setting.service = sp.getBoolean(Name.service.toString(), setting.service);

        setting.debug = sp.getBoolean(Name.debug.toString(), setting.debug);

        setting.index = sp.getInt(Name.index.toString(), setting.index);
    }
    void readConfigure() {
        SharedPreferences sp = getPreferences();
        if (currentSetting == null) {
            currentSetting = new Setting();
        }

        readConfigure(sp, currentSetting);
    }

    /**
     * Returns null when the key is absent; otherwise the value is trimmed, so "  abc " becomes
     * "abc".
     */
    String getString(SharedPreferences setting, CharSequence name) {
        String value = setting.getString(name.toString(), null);
        if (value != null) {
            value = value.trim();
        }
        return value;
    }

    SharedPreferences getPreferences() {
        return context.getSharedPreferences(Name.SharedPerf.toString(), Context.MODE_PRIVATE);
    }

    /**
     * Lives only in memory; getBarRect lazily creates the default (0, 55, 320, 90).
     */
    Rect barRect;
    public synchronized Rect getBarRect() {
        if(barRect==null) {
            barRect = new Rect(0, 55, 320, 90);
        }
        return barRect;
    }
    /**
     * Null is ignored. The passed object is stored by reference, so later setBarRect(int...) calls
     * mutate the caller's Rect.
     */
    public synchronized void setBarRect(Rect rect) {
        if(rect!=null) {
            barRect = rect;
        }
    }
    /**
     * A negative argument leaves that side as it is; for example, setBarRect(-1, 60, -1, -1) on
     * the default gives (0, 60, 320, 90). The stored Rect is changed in place, so anyone holding
     * it sees the change.
     */
    public synchronized void setBarRect(int left, int top, int right, int bottom) {
        Rect rect = getBarRect();
        if(left>=0) {
            rect.left = left;
        }
        if(top>=0) {
            rect.top = top;
        }
        if(right>=0) {
            rect.right = right;
        }
        if(bottom>=0) {
            rect.bottom = bottom;
        }
    }
}
