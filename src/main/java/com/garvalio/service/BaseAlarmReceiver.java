/*
 * An abstract receiver type; newAlarmReceiver returns one, and alarm intents target its concrete
 * class.
 */
package com.garvalio.service;

import android.content.BroadcastReceiver;

public abstract class BaseAlarmReceiver extends BroadcastReceiver {

}
