/*
 * Background service that supplies the app-specific alarm receiver, main activity and icon to its
 * base class, and owns a BackgroundUtil for its lifetime. onCreate builds that helper after the
 * base setup. onDestroy runs the base teardown and the helper cleanup in separate try blocks, so a
 * failure in one still lets the other run, then kills its own process.
 */
package com.garvalio.note;

import com.garvalio.base.BaseActivity;
import com.garvalio.service.BackgroundUtil;
import com.garvalio.service.BaseAlarmReceiver;
import com.garvalio.service.BaseBackgroundService;
import com.garvalio.util.BaseUtil;

public class BackgroundService extends BaseBackgroundService {
	
	BackgroundUtil backgroundUtil;
	/**
	 * Must run after super.onCreate so the base service is set up before the helper is built from
	 * it.
	 */
	void initManager() {
		backgroundUtil = BackgroundUtil.newBackgroundUtil(this);
		BaseUtil.debug("BackgroundService initManager");
	}
	
	@Override
	public BaseAlarmReceiver newAlarmReceiver() {
		return new AlarmReceiver();
	}
	@Override
	public Class<? extends BaseActivity> getMainActivityClass() {
		return MainActivity.class;
	}
	@Override
	public int getMainIconId() {
		return R.drawable.icon;
	}
	@Override
	public void onCreate() {
		try {
			BaseUtil.debug("BackgroundService.onCreate()");
			super.onCreate();
			initManager();
		} catch(Throwable e) {
			e.printStackTrace();
			BaseUtil.error(e, "BackgroundService.onCreate() error");
		}
	}
	@Override
	public void onDestroy() {
		try {
			BaseUtil.debug("BackgroundService.onDestroy()");
			super.onDestroy();
		} catch(Throwable e) {
			e.printStackTrace();
			BaseUtil.error(e, "BackgroundService.onDestroy() error");
		}
		try {
			if (backgroundUtil!=null) 
				backgroundUtil.destory();
			// Ends the whole process, not just this service.
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch(Throwable e) {
			e.printStackTrace();
			BaseUtil.error(e, "destroy backgroundUtil error");
		}
	}
}
