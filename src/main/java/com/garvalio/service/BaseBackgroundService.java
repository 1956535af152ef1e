/*
 * An abstract Android service base that subclasses complete with the receiver, icon and activity
 * that BackgroundUtil needs. onStartCommand logs the intent's action and its name extra, then
 * returns the superclass result, or 0 if anything throws. onBind returns null.
 */
package com.garvalio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garvalio.base.BaseActivity;
import com.garvalio.util.BaseUtil;
import com.garvalio.util.Name;

public abstract class BaseBackgroundService extends Service {

    public BaseBackgroundService() {
    	BaseUtil.debug("new BackgroundService");
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Stays 0 when the superclass call throws.
    	int rc=0;
    	try {
	    	if (intent != null) {
	    		String action = intent.getAction();
	    		String name = intent.getStringExtra(Name.name.toString());
	    		BaseUtil.debug("BackgroundService.onStartCommand(),action=%s,name=%s",action,name);
	    	}
	    		
	  		rc = super.onStartCommand(intent, flags, startId);
    	} catch (Throwable t) {
    		t.printStackTrace();
    		BaseUtil.error(t,"onStartCommand error");
    	}
        return rc;
    }

    @Override
    public IBinder onBind(Intent intent) { 
    	BaseUtil.debug("BackgroundService.onBind()");
        return null;
    }

	/**
	 * BackgroundUtil calls newAlarmReceiver once in init to learn the receiver class, and the
	 * other two for every notification.
	 */
	public abstract BaseAlarmReceiver newAlarmReceiver();
	public abstract int getMainIconId();
	public abstract Class<? extends BaseActivity> getMainActivityClass();
}
