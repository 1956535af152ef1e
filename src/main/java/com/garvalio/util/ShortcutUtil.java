/*
 * Creates home-screen shortcuts that relaunch the holding activity with a project id and title as
 * extras. The string entry point resolves an EShortcut, and the platform picks the path: below
 * N_MR1 it broadcasts the launcher install intent. Otherwise it requests a pinned shortcut when
 * the launcher supports one, and sets a dynamic shortcut when it does not. Every path uses the
 * launch intent from getShortcatIntent. Both ShortcutInfo paths also take their icon from getIcon,
 * while the classic path uses it only when the activity supplies no icon resource.
 */
package com.garvalio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.garvalio.base.BaseActivity;
import com.garvalio.service.ShortcutReceiver;

import java.security.InvalidParameterException;

public class ShortcutUtil extends BaseUtil {

    protected static ShortcutUtil util;

    /**
     * The first Activity passed is kept for the life of the process; later callers get that same
     * instance.
     */
    public static synchronized ShortcutUtil one(Activity activity) {
        if (util == null) {
            util = new ShortcutUtil(activity);
        }
        return util;
    }

    public static ShortcutUtil get() {
        return util;
    }

    Activity context;

    public ShortcutUtil(Activity context) {
        this.context = context;

    }

    public static final String ACTION_CREATE_SHORTCUT = "android.intent.action.CREATE_SHORTCUT";
    public static final String ACTION_ADD_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    public static final String ACTION_REMOVE_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    /**
     * Any Throwable, including NameNotFoundException, is rethrown as a RuntimeException carrying
     * the original in its message. So the declared checked exception never reaches the caller.
     */
    public void addShortcut(String action, String shortcutName, String introduce, String id) throws PackageManager.NameNotFoundException {
        try {
            EShortcut eshortcutEnum = getEnum(EShortcut.class, action);

            addShortcut(eshortcutEnum, shortcutName, introduce, id);
        } catch (Throwable e) {
            throw new RuntimeException(fmt("addShortcut error[%s]", e));
        }
    }

    /**
     * The branch is chosen from the SDK level and pin support alone.
     */
    void addShortcut(EShortcut action, String shortcutName, String introduce, String id) throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            addClassicShortcut(shortcutName, introduce, id);
        } else if (isPinSupported()) {
            addPinShortcut(shortcutName, introduce, id);
        } else {
            addDynamicShortcut(shortcutName, introduce, id);
        }
    }

    @TargetApi(26)
    public void addPinShortcut(String shortcutName, String introduce, String id) throws PackageManager.NameNotFoundException {
        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        ShortcutInfo shortcutInfo = buildShortcutInfo(shortcutName, introduce, id);

        // The broadcast to ShortcutReceiver is sent once the user confirms the pin. Request code 0
        // with FLAG_UPDATE_CURRENT makes repeated requests reuse one PendingIntent.
        PendingIntent shortcutCallbackIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ShortcutReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        shortcutManager.requestPinShortcut(shortcutInfo, shortcutCallbackIntent.getIntentSender());
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void addDynamicShortcut(String shortcutName, String introduce, String id) throws PackageManager.NameNotFoundException {

        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        ShortcutInfo shortcutInfo = buildShortcutInfo(shortcutName, introduce, id);

        // setDynamicShortcuts replaces the app's whole dynamic list, so only the newest shortcut
        // remains.
        shortcutManager.setDynamicShortcuts(asList(shortcutInfo));
    }

    /**
     * Targets the activity's own class. NEW_TASK plus CLEAR_TOP brings an existing instance
     * forward and clears activities above it. The view type is sent both as the "Type" extra and
     * as the intent type.
     */
    Intent getShortcatIntent(String title, String id) {
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setClassName(context.getPackageName(), context.getClass().getName());
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        shortcutIntent.putExtra(Name.projectId.name(), id);
        shortcutIntent.putExtra(Name.title.name(), title);
        shortcutIntent.putExtra("Type", BaseActivity.ViewType.OpenView.name());
        shortcutIntent.setType(BaseActivity.ViewType.OpenView.name());

        return shortcutIntent;
    }

    /**
     * The launcher label comes from introduce, not from shortcutName. The "duplicate" extra is set
     * to false so the launcher is asked not to add a second copy.
     */
    public void addClassicShortcut(String shortcutName, String introduce, String id) {
        int iconRes = 0;

        if(context instanceof BaseActivity) {
            iconRes = ((BaseActivity)context).getMainIconId();
        }

        // With iconRes 0, a non-BaseActivity context gets no icon resource and falls back to getIcon.
        Intent.ShortcutIconResource iconResource = iconRes == 0 ? null : Intent.ShortcutIconResource.fromContext(context, iconRes);

        Intent shortcutIntent = getShortcatIntent(introduce, id);

        Intent addIntent = new Intent(ACTION_ADD_SHORTCUT);

        addIntent.putExtra("duplicate", false);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, introduce);

        if (iconResource != null) {
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        } else {
            Icon icon = getIcon();
            if (icon != null) {
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            }
        }


        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        context.sendBroadcast(addIntent);
    }

    /**
     * Any failure, including on older platforms, is swallowed and reported as false, which sends
     * callers to the dynamic path.
     */
    @TargetApi(Build.VERSION_CODES.O)
    boolean isPinSupported() {
        boolean result = false;
        try {

            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);

            result = shortcutManager.isRequestPinShortcutSupported();
        } catch(Throwable e) {

        }

        return result;
    }

    /**
     * introduce is required and becomes the long label. An empty shortcutName falls back to
     * introduce for the short label. id is the shortcut's identity, so reusing an id targets the
     * same shortcut.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    ShortcutInfo buildShortcutInfo(String shortcutName, String introduce, String id) throws PackageManager.NameNotFoundException {
        Icon icon = getIcon();

        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id);

        if(isEmpty(introduce)) {
            throw new InvalidParameterException("A value for either 'shortLabel' or 'longLabel' is required");
        }

        if(isEmpty(shortcutName)) {
            shortcutName = introduce;
        }

        Intent shortcutIntent = getShortcatIntent(introduce, id);
        return builder.setShortLabel(shortcutName)
            .setLongLabel(introduce)
            .setIntent(shortcutIntent)
            .setIcon(icon)
            .build();
    }

    /**
     * Uses the application's manifest icon resource, and returns null after logging when lookup
     * fails.
     */
    Icon getIcon() {
        Icon icon = null;
        try {
            String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            icon = Icon.createWithResource(packageName, applicationInfo.icon);
        } catch (Throwable e) {
            error(e);
        }

        return icon;
    }

    /**
     * Names of the accepted action strings: classic, dynamic and pin.
     */
    public enum EShortcut {
        classic, dynamic, pin
    }
}
