/*
 * Runs jobs one at a time on a worker thread that the constructor starts, taking JobData items in
 * arrival order from an unbounded blocking queue and handing each to every registered listener.
 * Any thread may call addJob, while run blocks in take until a job is there. An Exit job or the
 * stop flag ends the loop, and destory sets the flag and then posts Exit so that a waiting take
 * wakes up.
 */
package com.garvalio.service;

import android.content.Context;
import android.content.Intent;

import com.garvalio.util.BaseUtil;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class BackgroundRunner implements Runnable{

	public void addListener(IntentLitener litener) {
		litenerList.add(litener);
	}

	public boolean removeListener(IntentLitener litener) {
		return litenerList.remove(litener);
	}

	public interface IntentLitener{
		public void checkIntent(JobData data);
	}

	/**
	 * Exit is consumed by run to end the loop and is never passed to listeners.
	 */
	public enum BRAct{AlarmRemind,InitialRemind,Exit,}

	public static class JobData{
		public final BRAct action;
		public final Context context;
		public final Intent intent;


		public JobData(BRAct action, Context context, Intent intent) {
			this.action = action;
			this.context = context;
			this.intent = intent;
		}

	}

	/**
	 * Checked before each take and again after it, so a job taken after stopping is dropped.
	 */
	boolean stop = false;
	BlockingQueue<JobData> queue;
	Thread thread;
	List<IntentLitener> litenerList;

	public BackgroundRunner() {
		init();
	}

	/**
	 * The queue and list are created before the thread starts, so run never sees them unset.
	 */
	void init() {
		queue = new LinkedBlockingQueue<JobData>();
		litenerList = new CopyOnWriteArrayList<IntentLitener>();
		thread = new Thread(this, "BackgroundRunner");
		thread.start();
	}

	/**
	 * The Exit job is needed because a take that is already waiting never rereads stop.
	 */
	void destory() {
		try {
			stop = true;
			addJob(BRAct.Exit, null, null);
			litenerList = null;
			queue = null;
			thread = null;
		} catch (Throwable e) {
		}
	}

	void notice(JobData data) {
		// Listeners are called on the runner thread; the list is copied on write, so a listener
		// added or removed during this loop does not break the iteration.
		for (IntentLitener litener : litenerList) {
			if(litener==null)
				continue;
			try {
				litener.checkIntent(data);
			} catch (Exception e) {
				BaseUtil.error(e,"notice IntentLitener queue error");
			}
		}
	}


	@Override
	public void run() {
		while (!stop) {
			try {
				// Waits until a job is queued; an interrupt or other exception is logged and the
				// loop goes on.
				JobData data = queue.take();
				if (stop || data.action == BRAct.Exit)
					break;
				notice(data);
			} catch (Exception e) {
				BaseUtil.error(e,"Runner take queue error");
				continue;
			}
		}
	}

	/**
	 * Any exception from put is logged and the job is dropped.
	 */
	public void addJob(BRAct action,Context context, Intent intent) {
		try {
			queue.put(new JobData(action,context,intent));
		} catch (Exception e) {
			BaseUtil.error(e,"Runner addJob queue error");
		}
	}

}
