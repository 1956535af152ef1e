/*
 * Tests the app's reminder flow under Robolectric. Reminder JSON reaches the app either as the
 * reminders file or through the CommonPlugin calls of a Page. BackgroundService turns the valid
 * entries into AlarmManager alarms, AlarmReceiver posts the due notification, BootReceiver starts
 * the service, and MainActivity hands a reminder intent to the page's JavaScript. Every test
 * starts from what noService resets: BackgroundUtil's static instance, its queued updates and the
 * URLs in Page.Loaded. Much of the work finishes later, so the checks poll through waitFor and
 * read the schedule back from the shadow AlarmManager with alarms and alarmOf.
 */
package com.garvalio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.garvalio.note.AlarmReceiver;
import com.garvalio.note.BackgroundService;
import com.garvalio.note.BootReceiver;
import com.garvalio.note.MainActivity;
import com.garvalio.note.Page;
import com.garvalio.util.DateUtil;
import com.garvalio.util.FileUtil;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Page.Loaded is installed as a Robolectric shadow, and its urls list is what
 * remindIntentOpensTheNoteInThePage inspects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Loaded.class)
public class RemindersTest {
	/**
	 * One day in milliseconds (24 × 3600 × 1000 = 86,400,000), used to place test dates a day
	 * ahead and to bound alarm times.
	 */
	static final long DAY = 24L * 3600 * 1000;
	Application app;

	@Before
	public void noService() {
		// Static fields can keep their values from an earlier test, so the old BackgroundUtil is
		// torn down and its pending queues are dropped before each test.
		app = RuntimeEnvironment.getApplication();
		if (BackgroundUtil.backgrpundUtil != null)
			BackgroundUtil.backgrpundUtil.destory();
		BackgroundUtil.backgrpundUtil = null;
		BackgroundUtil.noUpdateJSONArray = null;
		BackgroundUtil.noUpdateJSONList = null;
		Page.Loaded.urls.clear();
	}

	/**
	 * A repeating "everyDay" remind. The title "Daily <id>", the desc "every day" and projectId 7
	 * are the values the notification test checks.
	 */
	static JSONObject daily(long itemId, String time) throws Exception {
		return new JSONObject().put("name", "everyDay").put("itemId", itemId).put("time", time)
				.put("dateOn", false).put("title", "Daily " + itemId).put("desc", "every day").put("projectId", 7);
	}

	/**
	 * A "noRepeat" remind at 10:15 on the day given in setTime milliseconds; the first test
	 * expects its alarm at hour 10 on that day.
	 */
	static JSONObject once(long itemId, long day) throws Exception {
		return new JSONObject().put("name", "noRepeat").put("itemId", itemId).put("time", "10:15")
				.put("setTime", day).put("dateOn", false).put("title", "Once").put("projectId", 8);
	}

	/**
	 * Calls test up to 300 times, idling Page and sleeping 10 ms between calls, so it waits about
	 * 3 s plus idle time. It returns the first non-null value, or null on timeout, which is why
	 * conditions write "? true : null" and callers assert not-null.
	 */
	static <T> T waitFor(Callable<T> test) throws Exception {
		T r = null;
		for (int i = 0; i < 300 && (r = test.call()) == null; i++) {
			Page.idle();
			Thread.sleep(10);
		}
		return r;
	}

	/**
	 * Waits until at least count alarms exist, not exactly count. On timeout the assertion message
	 * shows how many alarms there were.
	 */
	List<ShadowAlarmManager.ScheduledAlarm> alarms(final int count) throws Exception {
		final ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> list = waitFor(() -> am.getScheduledAlarms().size() >= count ? am.getScheduledAlarms() : null);
		assertNotNull("alarms " + am.getScheduledAlarms().size(), list);
		return list;
	}

	/**
	 * Matches each alarm by the itemId extra of its PendingIntent's saved intent. It returns -1
	 * when none matches, which tests use to assert that a remind has no alarm.
	 */
	long alarmOf(long itemId) throws Exception {
		final ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getLongExtra("itemId", -1) == itemId)
				return a.getTriggerAtMs();
		}
		return -1;
	}

	/**
	 * The reminders file that BackgroundUtil reads, in the app's files directory.
	 */
	File remindFile() {
		return new File(app.getFilesDir(), BackgroundUtil.RemindFileName);
	}

	@Test
	public void serviceStartSchedulesEveryValidRemindOfTheFile() throws Exception {
		long tomorrow = System.currentTimeMillis() + DAY;
		// The third entry's name "never" is not a schedule kind the service accepts, so only two
		// alarms are expected.
		JSONArray ja = new JSONArray().put(daily(1, "08:30")).put(once(2, tomorrow))
				.put(new JSONObject().put("name", "never").put("itemId", 3).put("time", "09:00"));
		FileUtil.writeJSONArray(remindFile(), ja);
		Robolectric.buildService(BackgroundService.class).create();
		alarms(2);
		// The short sleep lets any extra, wrongly scheduled alarm appear before the exact count of
		// two is checked.
		Thread.sleep(100);
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		Calendar daily = Calendar.getInstance();
		daily.setTimeInMillis(alarmOf(1));
		assertEquals(8, daily.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, daily.get(Calendar.MINUTE));
		// If 08:30 has already passed today, the alarm moves to tomorrow. For example, at 09:00 it
		// lands 23.5 h ahead, which is still under DAY. The one-minute slack below now allows an
		// alarm in the current minute.
		assertTrue(alarmOf(1) > System.currentTimeMillis() - 60000 && alarmOf(1) < System.currentTimeMillis() + DAY);
		Calendar one = Calendar.getInstance();
		one.setTimeInMillis(alarmOf(2));
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(tomorrow);
		// The noRepeat alarm takes its date from setTime and its hour from "time".
		assertEquals(day.get(Calendar.DAY_OF_YEAR), one.get(Calendar.DAY_OF_YEAR));
		assertEquals(10, one.get(Calendar.HOUR_OF_DAY));
		assertEquals(-1, alarmOf(3));
	}

	@Test
	public void pluginUpdatesRemindsAndTheirAlarms() throws Exception {
		Page page = Page.start();
		// No reminders file exists yet, so testReadReminds reports ERROR; at the end of the test
		// it reports OK.
		assertEquals(PluginResult.Status.ERROR.ordinal(), page.call("CommonPlugin", "testReadReminds", "[]").next().getStatus());
		Robolectric.buildService(BackgroundService.class).create();
		JSONArray all = new JSONArray().put(daily(1, "08:30")).put(daily(2, "20:00"));
		// The plugin arguments are a JSON array whose first object holds the list under "reminds".
		PluginResult r = page.call("CommonPlugin", "updateAllReminds", new JSONArray().put(new JSONObject().put("reminds", all)).toString()).next();
		assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
		// The file is read right after the result comes back, so updateAllReminds must have saved
		// it by then.
		assertEquals(2, FileUtil.readJSONArray(remindFile()).length());
		alarms(2);
		// updateOneReminds merges by itemId: item 2 is replaced and item 5 is added, so the two
		// saved entries become 3.
		JSONArray one = new JSONArray().put(daily(2, "21:00")).put(daily(5, "07:00"));
		page.call("CommonPlugin", "updateOneReminds", new JSONArray().put(new JSONObject().put("reminds", one)).toString()).next();
		JSONArray saved = FileUtil.readJSONArray(remindFile());
		assertEquals(3, saved.length());
		for (int i = 0; i < saved.length(); i++)
			if (saved.getJSONObject(i).getLong("itemId") == 2)
				assertEquals("21:00", saved.getJSONObject(i).getString("time"));
		alarms(3);
		Calendar replaced = Calendar.getInstance();
		replaced.setTimeInMillis(alarmOf(2));
		assertEquals(21, replaced.get(Calendar.HOUR_OF_DAY));
		// updateAllReminds replaces the whole set. No wait follows, so the alarms of items 1, 2
		// and 5 must already be cancelled when the call returns, leaving exactly the two new ones.
		JSONArray others = new JSONArray().put(daily(1311, "09:00")).put(daily(1312, "10:00"));
		page.call("CommonPlugin", "updateAllReminds", new JSONArray().put(new JSONObject().put("reminds", others)).toString()).next();
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertEquals(-1, alarmOf(5));
		// An argument object without "reminds" gives ERROR.
		assertEquals(PluginResult.Status.ERROR.ordinal(), page.call("CommonPlugin", "updateAllReminds", "[{}]").next().getStatus());
		assertEquals(PluginResult.Status.OK.ordinal(), page.call("CommonPlugin", "testReadReminds", "[]").next().getStatus());
	}

	@Test
	public void updatesSentBeforeTheServiceAreAppliedWhenItStarts() throws Exception {
		// Item 9 sits in the file before the queued updates. The queued updateAllReminds drops it,
		// and updateOneReminds then adds item 2, which is why two entries are expected.
		FileUtil.writeJSONArray(remindFile(), new JSONArray().put(daily(9, "06:00")));
		BackgroundUtil.updateAllReminds(new JSONArray().put(daily(1, "08:30")));
		BackgroundUtil.updateOneReminds(new JSONArray().put(daily(2, "20:00")));
		Robolectric.buildService(BackgroundService.class).create();
		JSONArray saved = waitFor(() -> {
			try {
				JSONArray ja = FileUtil.readJSONArray(remindFile());
				return ja.length() == 2 ? ja : null;
			} catch (org.json.JSONException halfWritten) {
				return null;
			}
		});
		assertNotNull(saved);
		assertNotNull(waitFor(() -> alarmOf(1) > 0 && alarmOf(2) > 0 ? true : null));
		// Once the service has applied the queued updates, both queues are left null.
		assertNull(BackgroundUtil.noUpdateJSONArray);
		assertNull(BackgroundUtil.noUpdateJSONList);
	}

	/**
	 * Builds the intent the app schedules for a remind, aimed at AlarmReceiver, so onReceive can
	 * be driven directly.
	 */
	Intent remindIntent(JSONObject jo) {
		return Remind.getRemind(jo).getRemindIntent(app, AlarmReceiver.class);
	}

	@Test
	public void alarmReceiverPostsTodaysRemindAndCancelsDayAlarms() throws Exception {
		Robolectric.buildService(BackgroundService.class).create();
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives 0 to 6. The weekly remind is set
		// for (today + 1) % 7, for example Saturday 6 → 0, so only the daily remind should post.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		JSONObject weekly = daily(4, "09:00").put("name", "weekIn").put("value", new JSONArray().put((today + 1) % 7));
		new AlarmReceiver().onReceive(app, remindIntent(weekly));
		new AlarmReceiver().onReceive(app, remindIntent(daily(3, "12:00")));
		List<Notification> posted = waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications());
		// The pause gives a wrongly posted weekly notification time to appear before the exact
		// count is checked.
		Thread.sleep(100);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = posted.get(0);
		assertEquals("Daily 3", shadowOf(n).getContentTitle().toString());
		assertEquals("every day", shadowOf(n).getContentText().toString());
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Tapping opens MainActivity with action "Remind" and the ids as string extras.
		assertEquals("Remind", open.getAction());
		assertEquals("7", open.getStringExtra("projectId"));
		assertEquals("3", open.getStringExtra("itemId"));

		// A second remind for the same minute replaces the single notification rather than adding
		// one. Its title and intent extras show which remind the notification now belongs to.
		JSONObject sameMinute = daily(58, "12:00").put("projectId", 4242).put("title", "Other");
		new AlarmReceiver().onReceive(app, remindIntent(sameMinute));
		waitFor(() -> "Other".equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString()) ? true : null);
		open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("4242", open.getStringExtra("projectId"));
		assertEquals("58", open.getStringExtra("itemId"));

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Both alarms use request code 0, but one has the AlarmDayRemind action and one has no
		// action, so they are separate PendingIntents. After the AlarmDayRemind broadcast, neither
		// may remain.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DAY, PendingIntent.getBroadcast(app, 0,
				new Intent(app, AlarmReceiver.class).setAction("AlarmDayRemind"), 0));
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DAY, PendingIntent.getBroadcast(app, 0,
				new Intent(app, AlarmReceiver.class), 0));
		new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).setAction("AlarmDayRemind"));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		// A bare intent with no action or extras must be handled without throwing.
		new AlarmReceiver().onReceive(app, new Intent());

		DateUtil.DateCheck now = DateUtil.getDateCheck();
		// A yearIn remind whose value holds the current DateCheck month is not due today according
		// to isToday.
		assertFalse(Remind.getRemind(daily(6, "09:00").put("name", "yearIn").put("value", new JSONArray().put(now.month))).isToday(now));
	}

	@Test
	public void bootAsksForTheService() {
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Robolectric records started services, so the first one recorded must be
		// BackgroundService.
		assertEquals(BackgroundService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void remindIntentOpensTheNoteInThePage() throws Exception {
		Intent open = new Intent(app, MainActivity.class).setAction("Remind").putExtra("projectId", "7").putExtra("itemId", "3");
		Page page = Page.start(open);
		// The string extras "7" and "3" reach the page as numbers. One URL stores the message in
		// _notifyMsg and the other passes it to _notify.
		assertTrue(Page.Loaded.urls.contains("javascript:_notifyMsg = {name:'Remind',projectId:7,itemId:3}; "));
		assertTrue(Page.Loaded.urls.contains("javascript:_notify({name:'Remind',projectId:7,itemId:3},0); "));
		Page.Loaded.urls.clear();
		// Later intents with projectId "0" or the non-numeric "x7" must not reach _notify at all.
		page.controller.newIntent(new Intent(open).putExtra("projectId", "0"));
		page.controller.newIntent(new Intent(open).putExtra("projectId", "x7"));
		for (String url : Page.Loaded.urls)
			assertFalse(url, url.contains("_notify"));
	}
}
