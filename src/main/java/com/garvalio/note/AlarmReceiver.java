/*
 * Dispatches alarm broadcasts by intent action: a notice reminder is handed to BackgroundUtil with
 * its intent, a day reminder clears old entries, and other actions are only logged. A null action
 * or any exception is caught and reported via BaseUtil.error.
 */
package com.garvalio.note;

import android.content.Context;
import android.content.Intent;

import com.garvalio.service.BackgroundUtil;
import com.garvalio.service.BaseAlarmReceiver;
import com.garvalio.util.BaseUtil;

public class AlarmReceiver extends BaseAlarmReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			BaseUtil.debug("Alarm.onReceive(%s)[%s]"
					,BaseUtil.getDateTimeString(), action);
			if (action.equals(BackgroundUtil.AlarmNoticeRemindAction)) {
				BackgroundUtil.alarmRemindAction(context, intent);
			} else if (action.equals(BackgroundUtil.AlarmDayRemindAction)) {
				BackgroundUtil.cancelOld(context);
			} else {
				BaseUtil.debug("Alarm.onReceive(%s)[%s]"
						, BaseUtil.getDateTimeString(), action);
			}
		} catch(Exception e) {
			BaseUtil.error(e);
		}
	}
}
