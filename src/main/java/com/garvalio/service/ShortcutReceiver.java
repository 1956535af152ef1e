/*
 * An abstract BroadcastReceiver base that adds no members of its own.
 */
package com.garvalio.service;

import android.content.BroadcastReceiver;

public abstract class ShortcutReceiver extends BroadcastReceiver {
}
