/*
 * Remind holds one reminder for an item, rebuilt either from stored JSON by getRemind(JSONObject)
 * or from an alarm Intent by getRemind(Intent). It is written back out by toJSONObject and
 * getRemindIntent, and the two Intent methods use the same extra keys. The "hour:minute" time
 * string, parsed once into a minute-of-day, drives ordering, validity and the next firing instant
 * computed by getRemindTime. isToday and isValidRemind decide whether a reminder applies to a
 * given day and moment. Identity is by itemId alone, and the transient removed flag is never
 * stored.
 */
package com.garvalio.service;

import android.content.Context;
import android.content.Intent;

import com.garvalio.util.BaseUtil;
import com.garvalio.util.DateUtil;
import com.garvalio.util.Name;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Remind implements Comparable<Remind> {
	/**
	 * Repeat kinds; the constructor resolves the name string to one of these through
	 * BaseUtil.getEnum, and isInvalid treats a null result as invalid.
	 */
	enum AlarmType {
		noRepeat, everyDay, weekIn, monthIn, yearIn,
	};

	// 90 days
	public static final long MaxRemindMs = 7776000000L;

	/**
	 * Raw name as received; only the resolved alarmType is written back out.
	 */
	String name;
	public final AlarmType alarmType;

	long itemId;
	/**
	 * For weekIn and monthIn these are zero-based weekday or day-of-month indexes that isToday
	 * checks; for yearIn, isToday compares value[0] to the month and value[1] to the day.
	 */
	int[] value;
	/**
	 * Kept as "hour:minute" text; getMinute and getHS parse it on demand.
	 */
	String time;
	/**
	 * Bounds of the active date range, consulted by isValidRemind only while dateOn is true.
	 */
	long fromTime, toTime;
	/**
	 * For noRepeat this, not the current time, is the day that getRemindTime starts from.
	 */
	long setTime;
	boolean dateOn;
	boolean remindOn;

	String title;
	String desc;
	long projectId;

	/**
	 * Carried through JSON so it survives a save and load.
	 */
	long lastAlarm;

	/**
	 * Set only through removed(); it makes isValidRemind return false and is not persisted.
	 */
	transient boolean removed;

	/**
	 * Missing keys fall back to itemId -1, projectId -1, the times 0, and dateOn and remindOn
	 * true; the result is null when isInvalid holds, so callers must null-check.
	 */
	public static Remind getRemind(JSONObject jo) {
		String name = BaseUtil.getString(jo, Name.name);
		Remind remind = new Remind(name);
		remind.itemId = BaseUtil.getLong(jo, Name.itemId, -1);
		remind.value = BaseUtil.getIntArray(jo, Name.value);
		remind.time = BaseUtil.getString(jo, Name.time);
		remind.fromTime = BaseUtil.getLong(jo, Name.fromTime, 0);
		remind.toTime = BaseUtil.getLong(jo, Name.toTime, 0);
		remind.setTime = BaseUtil.getLong(jo, Name.setTime, 0);
		remind.dateOn = BaseUtil.getBoolean(jo, Name.dateOn, true);
		remind.remindOn = BaseUtil.getBoolean(jo, Name.remindOn, true);
		remind.title = BaseUtil.getString(jo, Name.title);
		remind.desc = BaseUtil.getString(jo, Name.desc);
		remind.projectId = BaseUtil.getLong(jo, Name.projectId, -1);

		remind.lastAlarm = BaseUtil.getLong(jo, Name.lastAlarm, 0);

		// Stored day lists come out in ascending order whatever order the JSON held.
		if (remind.value != null && remind.value.length > 0)
			Arrays.sort(remind.value);

		if (remind.isInvalid())
			remind = null;
		return remind;
	}

	/**
	 * Reads the extras that getRemindIntent writes. fromTime, toTime, lastAlarm, dateOn and
	 * remindOn are not carried, so they keep the field defaults (0 and false), and unlike the JSON
	 * path nothing is rejected here.
	 */
	public static Remind getRemind(Intent intent) {
		String name = intent.getStringExtra("name");
		Remind remind = new Remind(name);
		remind.itemId = intent.getLongExtra("itemId", -1);
		remind.value = intent.getIntArrayExtra("value");
		remind.time = intent.getStringExtra("time");
		remind.setTime = intent.getLongExtra("setTime", -1);

		remind.title = intent.getStringExtra("title");
		remind.desc = intent.getStringExtra("desc");
		remind.projectId = intent.getLongExtra("projectId", -1);
		return remind;
	}

	/**
	 * Cache for getMinute, -1 until a time parses.
	 */
	private transient int minute = -1;

	/**
	 * Private, so the two getRemind factories are the only way to build one.
	 */
	private Remind(String name) {
		this.name = name;
		this.alarmType = BaseUtil.getEnum(AlarmType.class, name);
	}

	/**
	 * Invalid means a negative itemId (the -1 default), an unresolved type, an empty time, or a
	 * time outside 0:00–23:59.
	 */
	public boolean isInvalid() {
		return itemId < 0 || alarmType == null || BaseUtil.isEmpty(time)
				|| getMinute() < 0;
	}

	/**
	 * Returns null for an invalid reminder rather than a partial object.
	 */
	public JSONObject toJSONObject() {
		JSONObject jo = null;
		if (!isInvalid()) {
			jo = new JSONObject();
			BaseUtil.put(jo, Name.itemId, itemId);
			BaseUtil.put(jo, Name.name, alarmType.name());
			BaseUtil.put(jo, Name.value, BaseUtil.asJSONArray(value));
			BaseUtil.put(jo, Name.time, time);
			BaseUtil.put(jo, Name.fromTime, fromTime);
			BaseUtil.put(jo, Name.toTime, toTime);
			BaseUtil.put(jo, Name.setTime, setTime);
			BaseUtil.put(jo, Name.dateOn, dateOn);
			BaseUtil.put(jo, Name.remindOn, remindOn);

			BaseUtil.put(jo, Name.projectId, projectId);
			BaseUtil.put(jo, Name.title, title);
			BaseUtil.put(jo, Name.desc, desc);

			BaseUtil.put(jo, Name.lastAlarm, lastAlarm);

		}
		return jo;
	}

	void removed() {
		this.removed = true;
	}

	public boolean isRemoved() {
		return removed;
	}

	/**
	 * Orders by minute of day, with null sorting first. For example, "08:30" (510) against "09:00"
	 * (540) gives -30. Since equals uses only itemId, two reminders at the same minute compare as
	 * 0 without being equal.
	 */
	@Override
	public int compareTo(Remind another) {
		if (another == null)
			return 1;
		return getMinute() - another.getMinute();
	}

	/**
	 * Only a positive cache is reused, so midnight (0) is parsed again on each call. For example,
	 * "7:05" gives 7*60+5 = 425, and any third part, as in "07:05:30", is ignored.
	 */
	public int getMinute() {
		if (minute > 0)
			return minute;
		String[] ts = BaseUtil.parseStrings(time, ":");
		if (ts != null && ts.length >= 2) {
			int h = BaseUtil.parseInt(ts[0], -1);
			if (h < 0 || h > 23)
				return -1;
			int m = BaseUtil.parseInt(ts[1], -1);
			if (m < 0 || m > 59)
				return -1;
			minute = getMinutes(h, m);
			return minute;
		}
		return -1;
	}

	public static int getMinutes(int h, int m) {
		return h * 60 + m;
	}

	/**
	 * Derived from itemId alone, which matches equals.
	 */
	@Override
	public int hashCode() {
		return (int) (itemId ^ (itemId >>> 10));
	}

	/**
	 * A non-null argument is cast straight to Remind, so it must be one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (itemId != ((Remind) obj).itemId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return BaseUtil.append("Remind-", alarmType, ":", BaseUtil.isEmpty(desc) ? title : desc, ",", time);
	}

	/**
	 * Uses desc, else title, cut to 12 characters. The value list is appended after ";", and the
	 * whole is prefixed with the type's first letter, e.g. "w:08:00-Buy milk;[1,3]" for a weekIn
	 * reminder.
	 */
	public String shortString() {
		String title = BaseUtil.isEmpty(desc) ? this.title : desc;
		if (title != null && title.length() > 12)
			title = title.substring(0, 12);

		if (value != null && value.length > 0)
			title = BaseUtil.append(title, ";[", BaseUtil.join(value, ","),
					"]");
		return BaseUtil.append(alarmType.name().charAt(0), ":", time, "-",
				title);
	}

	/**
	 * Builds the broadcast that getRemind(Intent) reads back.
	 */
	public Intent getRemindIntent(Context context,
			@SuppressWarnings("rawtypes") Class alarmReceiverClass) {
		Intent intent = new Intent(context, alarmReceiverClass);

		intent.setAction(BackgroundUtil.AlarmNoticeRemindAction);
		// Intent matching compares categories, so using itemId here keeps one item's alarm Intent
		// distinct from another's.
		intent.addCategory(Long.toString(itemId));

		intent.putExtra("itemId", itemId);
		intent.putExtra("name", alarmType.name());
		intent.putExtra("value", value);
		intent.putExtra("time", time);
		intent.putExtra("setTime", setTime);
		intent.putExtra("title", title);
		intent.putExtra("desc", desc);
		intent.putExtra("projectId", projectId);

		return intent;
	}

	/**
	 * Splits time on ":" and parses each part, with -1 for any part that does not parse.
	 */
	public int[] getHS() {
		String[] ts = BaseUtil.parseStrings(time, ":");
		int[] is = new int[ts.length];
		for (int i = 0; i < ts.length; i++)
			is[i] = BaseUtil.parseInt(ts[i], -1);
		return is;
	}

	/**
	 * Returns null unless the time's hour and minute are in range; otherwise it gives time0's day
	 * at that hour and minute with seconds zeroed.
	 */
	public DateUtil.CDate getRemindDate(long time0) {
		DateUtil.CDate date = null;
		int[] ts = getHS();
		if (ts.length >= 2 && ts[0] >= 0 && ts[0] <= 23 && ts[1] >= 0
				&& ts[1] <= 59) {
			date = DateUtil.getCDate(time0);
			date.setTime(ts[0], ts[1], 0);

			// A yearIn reminder is moved to the month and day held in value and pushed a year
			// ahead if that moment is already before time0.
			if (alarmType == AlarmType.yearIn) {
				if (value != null && value.length > 1) {
					date.setDate(0, value[0], value[1]);
					if (date.getTime() < time0)
						date.addYears(1);
				}
			}
		}
		return date;
	}

	// valid from one minute in the past up to MaxRemindMs ahead
	public boolean isValidRemindTime(long time, long time0) {
		// With time0 at 10:00:00, 09:59:30 passes (ms = -30000) but 09:58:59 does not.
		long ms = time - time0;
		return ms > -BaseUtil.MillisMinute && ms < MaxRemindMs;
	}

	/**
	 * Requires a valid time, since getRemindDate's result is used without a null check. Returns -1
	 * when no instant fits the window.
	 */
	public long getRemindTime(DateUtil.DateCheck startCheck) {
		long now = startCheck.getTime();
		long time0 = now;
		long time = -1;
		// A one-off reminder is anchored to its set day instead of today.
		if (alarmType == AlarmType.noRepeat)
			time0 = setTime;
		DateUtil.CDate date = getRemindDate(time0);
		long newTime = date.getTime();
		if (alarmType == AlarmType.noRepeat) {
			if (isValidRemindTime(newTime, now))
				time = newTime;
		} else if (alarmType == AlarmType.yearIn) {
			if (isValidRemindTime(newTime, now))
				time = newTime;
		} else {
			// Daily-type kinds step forward a day at a time, up to 30 days, until the instant is
			// no more than a minute in the past. For example, everyDay at 08:00 checked at 09:00
			// rejects today and accepts tomorrow at 08:00. The weekday or month day is not checked
			// here; isToday does that.
			for (int i = 0; i < 30; i++) {
				newTime = date.getTime();
				if (isValidRemindTime(newTime, now)) {
					time = newTime;
					break;
				}
				date.addDays(1);
			}
			if (time < 0)
				BaseUtil.warn("Alarm:Remind[%s]getRemindTime error!!", this);
		}
		return time;
	}

	public boolean isRepeat() {
		return alarmType != AlarmType.noRepeat;
	}

	/**
	 * True for everyDay, weekIn and monthIn, the kinds whose time comes from the day-stepping loop
	 * in getRemindTime.
	 */
	public boolean isRepeatSet() {
		return alarmType != AlarmType.noRepeat
				&& alarmType != AlarmType.yearIn;
	}

	/**
	 * noRepeat and everyDay always count as today.
	 */
	public boolean isToday(DateUtil.DateCheck startCheck) {
		boolean find = true;

		// DateCheck's weekday and dayOfMonth are one-based here, so 1 is subtracted to match the
		// zero-based indexes in value.
		if (alarmType == AlarmType.weekIn)
			find = BaseUtil.isInRange(value, startCheck.weekday - 1);
		else if (alarmType == AlarmType.monthIn)
			find = BaseUtil.isInRange(value, startCheck.dayOfMonth - 1);
		else if (alarmType == AlarmType.yearIn) {
			// A missing value, or one without both month and day, is never today.
			find = !(value == null || value.length < 2 || value[0] != startCheck.month || value[1] != startCheck.dayOfMonth);
		}

		return find;
	}

	/**
	 * A ±5-minute window around a DateCheck; the other two constructors only mark fail, one of
	 * them after logging.
	 */
	class Test {
		DateUtil.DateCheck startDC, endDC;
		long st, et;
		boolean fail;

		Test() {
			fail = true;
		}

		Test(DateUtil.DateCheck startCheck) {
			this.startDC = startCheck.getMinutes(-5);
			this.endDC = startCheck.getMinutes(5);
			st = startDC.getTime();
			et = endDC.getTime();
		}

		/**
		 * Level 0 logs at debug; any other level logs as a warning.
		 */
		Test(int level, String fmt, Object... args) {
			String p = BaseUtil.append("Alarm:Test:", fmt);
			if (level == 0)
				BaseUtil.debug(p, args);
			else
				BaseUtil.warn(p, args);
			fail = true;
		}

		boolean inRange(long time) {
			return testRange(time) == 0;
		}

		/**
		 * Returns -1 before the window, 1 after it, and 0 inside it, with both ends inclusive.
		 */
		int testRange(long time) {
			return time < st ? -1 : time > et ? 1 : 0;
		}
	}

	/**
	 * Removed or invalid reminders are never valid. With dateOn, the ±5-minute window around
	 * startCheck only has to overlap [fromTime, toTime].
	 */
	public boolean isValidRemind(DateUtil.DateCheck startCheck) {
		boolean find = false;
		if (isRemoved() || isInvalid())
			return find;

		if (!remindOn)
			BaseUtil.debug("remindOFF,remind name[%s]", alarmType);
		else if (dateOn) {
			DateUtil.CDate f = new DateUtil.CDate(fromTime);
			DateUtil.CDate t = new DateUtil.CDate(toTime);
			long st = f.getTime(), et = t.getTime();
			Test window = new Test(startCheck);

			// For example, with toTime at 10:00, a check at 10:04 (window start 09:59) still
			// passes, but one at 10:06 (window start 10:01) does not.
			if (window.st > et || window.et < st)
				BaseUtil.debug("remindOFF,remind name[%s]", alarmType);
			else
				find = true;
		} else
			find = true;
		return find;
	}

}
