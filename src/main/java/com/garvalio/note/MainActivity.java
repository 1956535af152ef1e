/*
 * Main activity that tells its base class which intents to handle: it matches the standard send,
 * multiple-send, view and edit actions or their app-specific equivalents, ignoring case. It also
 * names the background service and icon.
 */
package com.garvalio.note;

import android.content.Intent;

import com.garvalio.base.BaseActivity;
import com.garvalio.service.BaseBackgroundService;
import com.garvalio.util.BaseUtil;

public class MainActivity extends BaseActivity {
	public static final String NoteSEND = "com.garvalio.note.SEND";
	public static final String NoteSEND_MULTIPLE = "com.garvalio.note.SEND_MULTIPLE";
	public static final String NoteVIEW = "com.garvalio.note.VIEW";
	public static final String NoteEDIT = "com.garvalio.note.EDIT";

	/**
	 * Holds the most recently constructed instance and is set in the constructor before onCreate
	 * runs.
	 */
	static MainActivity mainActivity;
	public static MainActivity getMainActivity() {
		return mainActivity;
	}
	public MainActivity() {
		// A second instance is logged as an error but still replaces the first.
		if (mainActivity!=null) {
			BaseUtil.error("static mainActivity exists");
		}
		BaseUtil.debug("MainActivity created");
		mainActivity = this;
	}
	@Override
	protected String[] getReceiverIntentActions() {
		// Registers only the app-specific send, multiple-send and view actions, so NoteEDIT is
		// matched by isEdit but is not in this list.
		return new String[] {NoteSEND, NoteSEND_MULTIPLE, NoteVIEW};
	}
	@Override
	public Class<? extends BaseBackgroundService> getBackgroundServiceCalss() {
		return BackgroundService.class;
	}
	@Override
	public boolean isSend(String action) {
		return BaseUtil.equalsIgnoreCaseOneOf(action, Intent.ACTION_SEND, NoteSEND);
	}
	@Override
	public boolean isSendMutiple(String action) {
		return BaseUtil.equalsIgnoreCaseOneOf(action, Intent.ACTION_SEND_MULTIPLE, NoteSEND_MULTIPLE);
	}
	@Override
	public boolean isView(String action) {
		return BaseUtil.equalsIgnoreCaseOneOf(action, Intent.ACTION_VIEW, NoteVIEW);
	}
	@Override
	public boolean isEdit(String action) {		
		return BaseUtil.equalsIgnoreCaseOneOf(action, Intent.ACTION_EDIT, NoteEDIT);
	}
	@Override
	public int getMainIconId() {
		return R.drawable.icon;
	}
}
