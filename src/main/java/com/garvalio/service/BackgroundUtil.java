/*
 * Keeps a map of Remind objects, saved as a JSON array in reminds.json under the service's files
 * directory, and schedules an AlarmManager broadcast for each one; when such a broadcast comes
 * back, it posts a notification that opens the main activity. The static field backgrpundUtil
 * holds the current instance, made by newBackgroundUtil from the service, and the static entry
 * points route to it; updates that arrive while it is null are kept in noUpdateJSONArray and
 * noUpdateJSONList. init starts a BackgroundRunner and queues InitialRemind, so the file is loaded
 * and the kept updates are applied on the runner thread. Every update path ends in _updateReminds,
 * whose flags choose whether to reset the map, save the file and cancel alarms, and which finishes
 * by setting alarms for the whole map.
 */
package com.garvalio.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.garvalio.base.BaseActivity;
import com.garvalio.util.BaseUtil;
import com.garvalio.util.DateUtil;
import com.garvalio.util.FileUtil;
import com.garvalio.util.Name;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundUtil implements BackgroundRunner.IntentLitener {

	/**
	 * Flag bits for _updateReminds: reset swaps in an empty map, save writes the map to the file,
	 * and the two cancel bits cancel the alarms of the array's reminds or of the map's current
	 * reminds.
	 */
	public static final int ResetUpdateRemind = 0x01;
	public static final int SaveUpdateRemind = 0x02;
	public static final int CancelArrayUpdateRemind = 0x04;
	public static final int CancelMapUpdateRemind = 0x08;
	/**
	 * 0x01|0x04 = 0x05: a fresh map is built from the file and the alarm of each loaded remind is
	 * cancelled before all are set again, with no write back.
	 */
	public static final int InitialRemind = ResetUpdateRemind | CancelArrayUpdateRemind;
	/**
	 * 0x02|0x04 = 0x06: entries are merged into the existing map, their old alarms are cancelled,
	 * and the file is saved.
	 */
	public static final int UpdateOneRemind = SaveUpdateRemind | CancelArrayUpdateRemind;
	/**
	 * 0x01|0x02|0x08 = 0x0B: every alarm of the old map is cancelled, the map is rebuilt from the
	 * array alone, and the file is saved.
	 */
	public static final int UpdateAllRemind = ResetUpdateRemind | SaveUpdateRemind | CancelMapUpdateRemind;

	public static final String AlarmNoticeRemindAction = "AlarmNoticeRemind";
	/**
	 * cancelOld cancels an alarm intent that carries this action.
	 */
	public static final String AlarmDayRemindAction="AlarmDayRemind";

	/**
	 * Recorded in init; the static paths use them to build receiver intents and to start the
	 * service again.
	 */
	static Class<? extends BaseBackgroundService> BackgroundServiceClass;
	static Class<? extends BaseAlarmReceiver> AlarmReceiverClass;

	/**
	 * Replaced under the class lock by newBackgroundUtil, which destroys the old instance first so
	 * its runner thread stops.
	 */
	static BackgroundUtil backgrpundUtil;



	/**
	 * Reloads the file into the map on the caller's thread; returns false when no instance exists.
	 */
	public static boolean testReadReminds() {
		if (backgrpundUtil != null) {
			backgrpundUtil.initReminds();
			return true;
		}
		return false;
	}

	public static synchronized BackgroundUtil newBackgroundUtil(
			BaseBackgroundService context) {
		if(backgrpundUtil!=null){
			BaseUtil.debug("BackgroundUtil already create,destore old");
			backgrpundUtil.destory();
		}
		backgrpundUtil = new BackgroundUtil(context);
		return backgrpundUtil;
	}

	/**
	 * With no instance, asks for the service to be started, records the attempt time, logs any
	 * error and returns false, so the current request is dropped; later calls pass only once
	 * newBackgroundUtil has run.
	 */
	public static boolean testService(Context context) {
		Throwable t= null;
		if (backgrpundUtil == null) {
			try {
				BaseUtil.triggerService(context, BackgroundServiceClass, true);
				timeTickCall = System.currentTimeMillis();
			} catch (Throwable e) {
				t = e;
			}
			BaseUtil.error("timeTickChecking,but BackgrpundUtil not initial,error[%s]",t==null?"none":t);
			return false;
		}
		return true;
	}


	/**
	 * An alarm that arrives while no instance exists is dropped, not kept.
	 */
	public static void alarmRemindAction(Context context, Intent intent) {
		if (testService(context))
			backgrpundUtil.onAlarmRemindAction(context, intent);
	}
	/**
	 * An intent's action is part of PendingIntent matching, so the intent carrying
	 * AlarmDayRemindAction and the one with no action must be cancelled separately.
	 */
	public static void cancelOld(Context content) {
		if (testService(content)) {
			backgrpundUtil.cancel(new Intent(content, AlarmReceiverClass).setAction(AlarmDayRemindAction));
			backgrpundUtil.cancel(new Intent(content, AlarmReceiverClass));
		}
	}

	/**
	 * A kept array replaces any array kept earlier, because only the latest full list matters.
	 */
	public static synchronized void updateAllReminds(JSONArray ja) {
		if(backgrpundUtil==null){
			BaseUtil.warn("updateAllReminds,backgrpundUtil no active !!");
			noUpdateJSONArray = ja;
		}else
			backgrpundUtil._updateReminds(ja,UpdateAllRemind);
	}
	/**
	 * Both kept values are guarded by the class lock, which the static synchronized methods and
	 * updateKeptReminds share.
	 */
	static JSONArray noUpdateJSONArray;
	static List<JSONObject> noUpdateJSONList;
	/**
	 * Kept single updates pile up in arrival order instead of replacing each other; entries that
	 * are not objects are skipped, and an exception ends the copy but leaves the entries already
	 * added.
	 */
	public static synchronized void updateOneReminds(JSONArray ja) {
		if (backgrpundUtil == null) {
			BaseUtil.warn("updateOneRemind,backgrpundUtil no active !!");
			if (noUpdateJSONList == null) noUpdateJSONList = new ArrayList<JSONObject>();
			for (int i = 0,len=ja==null?0:ja.length(); i < len ; i++) {
				try {
					Object obj = ja.opt(i);
					if (obj instanceof JSONObject)
						noUpdateJSONList.add((JSONObject)obj);
				} catch (Exception e) {
					BaseUtil.error(e,"updateOneRemind");
					return;
				}
			}
		} else
			backgrpundUtil._updateReminds(ja, BackgroundUtil.UpdateOneRemind);
	}










	/**
	 * Set when testService last tried to start the service.
	 */
	static long timeTickCall = 0;

	AlarmManager alarmManager;
	BaseAlarmReceiver alarmReceiver;

	BaseBackgroundService context;

	BackgroundRunner runner;


	NotificationManager notificationManager;
	/**
	 * Each remind maps to itself, so looking up an equal Remind rebuilt from an intent or from
	 * JSON returns the stored instance; what counts as equal is up to Remind.
	 */
	Map<Remind, Remind> remindMap;
	File fileDir;
	File remindFile;

	public final static String RemindFileName = "reminds.json";

	public BackgroundUtil(BaseBackgroundService context) {
		BaseUtil.debug("new BackgroundUtil");
		init(context);
	}

	/**
	 * Clears the map and stops the runner thread; newBackgroundUtil calls it before making the
	 * replacement.
	 */
	public void destory() {
		try {
			alarmManager = null;
			alarmReceiver = null;
			context = null;
			remindFile = null;
			fileDir = null;
			notificationManager = null;
			if (remindMap != null)
				remindMap.clear();
			remindMap = null;
			if (runner != null)
				runner.destory();
			runner = null;
		} catch (Exception e) {
			BaseUtil.error(e,"BackgroundUtil.destory()");
		}
	}
	/**
	 * InitialRemind is queued last, after the managers are set, so the first listener call finds
	 * them ready, and the file is read off the calling thread.
	 */
	void init(BaseBackgroundService backgrpundService) {

		context = backgrpundService;
		BackgroundServiceClass = backgrpundService.getClass();
		alarmReceiver = backgrpundService.newAlarmReceiver();
		AlarmReceiverClass = alarmReceiver.getClass();
		BaseUtil.debug("new AlarmReceiver & Managers");

		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) backgrpundService
				.getSystemService(Context.NOTIFICATION_SERVICE);

		runner = new BackgroundRunner();
		runner.addListener(this);
		runner.addJob(BackgroundRunner.BRAct.InitialRemind, backgrpundService, null);
	}


	/**
	 * Runs on the runner thread, after the jobs queued before it.
	 */
	@Override
	public void checkIntent(BackgroundRunner.JobData data) {
		if(data==null||data.action==null)
			return;
		switch (data.action) {
		case AlarmRemind:
			alarmRemindNotify(data.context, data.intent);
			break;
		case InitialRemind:
			initReminds();
			updateKeptReminds();
			break;
		default:
			break;
		}
	}


	/**
	 * Applies the updates kept while no instance existed, once the file is loaded: the array as
	 * an update of all, then the list as updates of one.
	 */
	void updateKeptReminds() {
		JSONArray ja;
		List<JSONObject> list;
		synchronized (BackgroundUtil.class) {
			ja = noUpdateJSONArray;
			list = noUpdateJSONList;
			noUpdateJSONArray = null;
			noUpdateJSONList = null;
		}
		if (ja != null)
			_updateReminds(ja, UpdateAllRemind);
		// Wrapping the kept objects in one array applies them all in a single merge and save.
		if (list != null)
			_updateReminds(new JSONArray(list), UpdateOneRemind);
	}

	void initBackground() {

	}
	/**
	 * Queuing the work lets the broadcast caller return at once; without a runner the work runs
	 * inline.
	 */
	public void onAlarmRemindAction(Context context, Intent intent) {
		BaseUtil.warn("Alarm:onTimeTickChecking,BackgroundRunner[%sinitialed]",runner==null?"not ":"");
		if(runner!=null)
			runner.addJob(BackgroundRunner.BRAct.AlarmRemind, context, intent);
		else
			alarmRemindNotify(context, intent);
	}

	/**
	 * Rebuilds the Remind from the intent extras; a remind that is invalid or not due today is
	 * only logged.
	 */
	void alarmRemindNotify(Context context, Intent intent) {

		Remind remind = Remind.getRemind(intent);
		StringBuilder sb = new StringBuilder("alarmRemindNotify Remind[%s]");
		if (remind.isInvalid()) {
			sb.append("invalid");
		} else {
			DateUtil.DateCheck dateCheck = DateUtil.getDateCheck();
			if (isNotifyToday(remind, dateCheck)) {
				alarmRemindNotify(context, remind);
				return;
			} else {
				sb.append("notNotifyToday");
			}
		}
		BaseUtil.warn(sb.toString(),remind);

	}

	/**
	 * noRepeat reminds always notify; repeating ones are checked against the stored copy, which
	 * holds the latest update, and fall back to the intent's copy when the map has none.
	 */
	public synchronized boolean isNotifyToday(Remind remind, DateUtil.DateCheck dateCheck) {

		boolean ret = false;
		if (remind.alarmType == Remind.AlarmType.noRepeat) {
			ret = true;
		} else {
			Remind remindMapRemind = getRemindMap().get(remind);
			if (remindMapRemind == null)
				remindMapRemind = remind;
			ret = remindMapRemind.isToday(dateCheck);
		}
		return ret;
	}

	/**
	 * notificationId is used both as the PendingIntent request code and as the notification id, so
	 * a later remind with the same getMinute value replaces the earlier notification and its
	 * extras.
	 */
	void alarmRemindNotify(Context context, Remind remind) {
		Class<? extends BaseActivity> activityClass = this.context.getMainActivityClass();
		Intent pintent = new Intent(context, activityClass);
		pintent.putExtra(Name.projectId.name(), remind.projectId + "");
		pintent.putExtra(
				Name.itemId.name(), remind.itemId + "" );
		pintent.setAction("Remind");
		// If the main activity is already on top, it gets this intent in onNewIntent instead of a
		// new instance being started.
		pintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		String title = remind.title;
		String text = remind.desc;
		int iconId = this.context.getMainIconId();
		int notificationId = remind.getMinute();
		PendingIntent pint = PendingIntent.getActivity(context, notificationId,
				pintent, PendingIntent.FLAG_UPDATE_CURRENT );
		Notification notification;
		Notification.Builder builder = new Notification.Builder(context)
		.setAutoCancel(true);

		title = BaseUtil.testEmptyText(title);
		text = BaseUtil.testEmptyText(text);
		builder.setSmallIcon(iconId)
				.setContentTitle(title)
				.setContentIntent(pint);

		builder.setContentText(text);
		// The pattern is off 100 ms, on 400 ms, off 500 ms, on 400 ms.
		builder.setVibrate(new long[]{100, 400, 500, 400});
		long when = System.currentTimeMillis();
		notification = builder.setWhen(when).build();
		notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;

		Uri ringtoneUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Takes the first default sound that is not null: notification, then alarm, then ringtone.
		if (ringtoneUri == null
				&& (ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)) == null)
			ringtoneUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		if (ringtoneUri != null)
			notification.sound = ringtoneUri;

		notificationManager.notify(notificationId, notification);

	}

	/**
	 * Sets an alarm for every remind in the map, reading the clock once per remind.
	 */
	public void testAllAlarmRemind(Context context) {
		_doAllRemindMapAlarm(context, true);
	}

	/**
	 * A remind that is not valid at the given time, or has no positive trigger time, has its alarm
	 * cancelled instead of set. FLAG_CANCEL_CURRENT discards any matching earlier PendingIntent so
	 * that the new extras take effect.
	 */
	void setRemindAlarm(Context context, Remind remind,long currentTimeMillis) {

		if (remind != null) {

			Intent intent = remind.getRemindIntent(context,AlarmReceiverClass);
			if (intent != null) {
				DateUtil.DateCheck dateCheck = DateUtil.getDateCheck(currentTimeMillis);
				long remindTimeOfDay = remind.getRemindTime(dateCheck);
				if (remind.isValidRemind(dateCheck) && remindTimeOfDay > 0 ) {
					long interval = 0;
					if (remind.isRepeatSet())
						interval = AlarmManager.INTERVAL_DAY;
					PendingIntent pendingIntent = PendingIntent
							.getBroadcast(context, 0, intent,
									PendingIntent.FLAG_CANCEL_CURRENT);
					
					setAlarm(remindTimeOfDay, interval, pendingIntent,remind);
				} else {
					cancel(intent);
				}
			}
		}
	}

	/**
	 * RTC_WAKEUP fires at wall-clock time and wakes the device, and inexact repeating lets the
	 * system shift delivery. The log shows the interval in seconds, for example INTERVAL_DAY gives
	 * 86,400.
	 */
	void setAlarm(long remindTimeOfDay,long interval,PendingIntent pendingIntent,Remind remind) {
		if (interval > 0) {
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, remindTimeOfDay,
					interval, pendingIntent);
		} else
			alarmManager.set(AlarmManager.RTC_WAKEUP, remindTimeOfDay, pendingIntent);
		BaseUtil.warn("Alarm:SET[%s]at[%s]interval[%,3d]sec",
				remind.shortString(),BaseUtil.getDateTimeString(remindTimeOfDay), interval/1000);
	}

	void cancelRemindAlarm(Context context, Remind remind) {
		if (remind != null) {
			Intent intent = remind.getRemindIntent(context,AlarmReceiverClass);
			if (intent != null) {
				cancel(intent);
			}
		}
	}
	/**
	 * Used for logging: returns the Remind when the intent carries a valid one, otherwise a text
	 * naming its component and action, or null if anything throws.
	 */
	public static Object getIntentObject(Intent intent) {
		Object obj =null;
		try {
			Remind remind = Remind.getRemind(intent);
			if(!remind.isInvalid())
				obj = remind;
			if(obj==null){
				String act = intent.getAction();
				ComponentName cn = intent.getComponent();
				String cls = cn==null?"null":cn.getClassName();
				obj = BaseUtil.append("cn:",cls,",action:",act);
			}
		} catch (Exception e) {
			obj = null;
		}
		return obj;
	}

	/**
	 * Request code 0 and a matching intent reproduce the PendingIntent used by setRemindAlarm, so
	 * its alarm is the one removed.
	 */
	void cancel(Intent intent) {
		try {
			PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.cancel(cancelIntent);

		} catch (Exception e) {
			BaseUtil.error("alarmManager.cancel error[%s]",e);
		}
		Object obj = getIntentObject(intent);
		BaseUtil.debug("Alarm:CEL[%s]", (obj instanceof Remind) ? ((Remind)obj).shortString(): obj);
	}

	void cancelAllRemindMapAlarm(Context context) {
		_doAllRemindMapAlarm(context, false);
	}


	/**
	 * Each remind is set or cancelled in turn, straight on the live key set of the map.
	 */
	void _doAllRemindMapAlarm(Context context, boolean setAlarm) {
		Map<Remind, Remind> remindMap = getRemindMap();
		Set<Remind> keySet = remindMap.keySet();
		if (keySet != null && keySet.size() > 0) {
			for (Remind remind : keySet) {
				if (setAlarm)
					setRemindAlarm(context, remind,System.currentTimeMillis());
				else
					cancelRemindAlarm(context, remind);
			}
		}
	}

	synchronized Map<Remind, Remind> getRemindMap() {
		return getRemindMap(false);
	}

	/**
	 * With reset false, a new map is made only when none exists.
	 */
	synchronized Map<Remind, Remind> getRemindMap(boolean reset) {
		if (remindMap == null || reset)
			remindMap = new HashMap<Remind, Remind>();
		return remindMap;
	}

	/**
	 * Resolved on first use and then reused.
	 */
	File getRemindFile() {
		if (remindFile == null) {
			fileDir = context.getFilesDir();
			remindFile = new File(fileDir, RemindFileName);
		}
		return remindFile;
	}

	// Reads and applies under the lock of the updates, so one that lands meanwhile is not undone.
	synchronized void initReminds() {
		try {
			BaseUtil.debug("initReminds");
			JSONArray ja = readRemindJSON();
			_updateReminds(ja, InitialRemind);
		} catch (Exception e) {
			BaseUtil.error(e,"initReminds error");
		}
	}

	/**
	 * Read errors are logged and give null, which _updateReminds treats as an empty array, so with
	 * InitialRemind a missing file leaves an empty map.
	 */
	JSONArray readRemindJSON() throws IOException, JSONException {
		File file = getRemindFile();
		JSONArray ja = null;
		try {
			ja = FileUtil.readJSONArray(file);
		} catch (Exception e) {
			BaseUtil.error(e,"readRemindFile(%s) error",file);
		}
		return ja;
	}

	/**
	 * Failures are logged and not thrown, so saveReminds still reports its count and time.
	 */
	void writeRemindJSON(JSONArray ja) throws IOException {
		File file = getRemindFile();
		try {
			FileUtil.writeJSONArray(file, ja);
		} catch (Exception e) {
			BaseUtil.error(e,"writeRemindFile error");
		}
	}

	/**
	 * Writes only reminds whose toJSONObject is not null, and len counts those; it does nothing if
	 * the map was never created.
	 */
	synchronized void saveReminds() {
		if (remindMap != null) {
			long time = System.currentTimeMillis();
			int len = 0;
			try {
				Set<Remind> set = remindMap.keySet();

				JSONArray ja = new JSONArray();
				for (Remind remind : set) {
					if (remind == null)
						continue;
					JSONObject json = remind.toJSONObject();
					if (json == null) { continue; }
					ja.put(json);
					len++;
				}
				writeRemindJSON(ja);
			} catch (Exception e) {
				BaseUtil.error(e,"saveReminds error");
			}
			time = System.currentTimeMillis() - time;
			BaseUtil.info("saveReminds[%d]use[%,3d]ms",len,time);
		}
	}

	/**
	 * Example with UpdateOneRemind (0x06) and one object: the map is kept, the remind replaces its
	 * equal entry, that remind's alarm is cancelled, the file is written, and then alarms are set
	 * for every remind in the map.
	 */
	synchronized void _updateReminds(JSONArray ja, int flag) {
		boolean reset = (flag & ResetUpdateRemind) != 0;
		boolean save = (flag & SaveUpdateRemind) != 0;
		boolean cancelInArrayRemindAlarm = (flag & CancelArrayUpdateRemind) != 0;
		boolean cancelInMapRemindAlarm = (flag & CancelMapUpdateRemind) != 0;
		long time = System.currentTimeMillis();
		int len = ja == null ? 0 : ja.length();
		// A map-wide cancel runs on the current map, before a reset replaces it.
		if(cancelInMapRemindAlarm){
			cancelAllRemindMapAlarm(context);
		}
		// Called for its effect only: this resets or creates the map.
		getRemindMap(reset);
		for (int i = 0; i < len; i++) {
			Object obj = ja.opt(i);
			if (obj instanceof JSONObject) {
				Remind remind = updateRemind((JSONObject) obj);
				// The old alarm is cancelled here because the final step sets it again with the
				// new data.
				if(cancelInArrayRemindAlarm&&remind!=null)
					cancelRemindAlarm(context, remind);
			}
		}

		if (save) {
			saveReminds();
		}
		time = System.currentTimeMillis() - time;
		BaseUtil.warn("Alarm:updateAllReminds,len[%d]reset[%s]save[%s]use[%,3d]ms",len,reset,save,time);
		// Alarms are set for the whole map, not just for the changed entries.
		testAllAlarmRemind(context);
	}

	/**
	 * When the JSON gives no remind, nothing is stored and null is returned, so the caller cancels
	 * nothing.
	 */
	synchronized Remind updateRemind(JSONObject jo) {
		Remind remind = Remind.getRemind(jo);
		if (remind != null)
			putRemind(remind);
		return remind;
	}

	/**
	 * Returns the replaced entry, or null; removed() is called on it only when it is a different
	 * object.
	 */
	synchronized Remind putRemind(Remind remind) {
		Remind putOld = null;
		try {
			Map<Remind, Remind> remindMap = getRemindMap();
			// Removed first: put alone keeps the old key, which the save and the alarms read.
			putOld = remindMap.remove(remind);
			remindMap.put(remind, remind);
			if (putOld != null && putOld != remind)
				putOld.removed();
		} catch (Exception e) {
			BaseUtil.error(e,"putRemind");
		}
		return putOld;
	}

}
