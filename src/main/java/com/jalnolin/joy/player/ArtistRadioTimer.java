/*
 * Sends artist-radio status reports through iHeartReporting for one playback, driven by a Timer
 * that runs this task once a second. The first tick that is not paused reports "new" (only if the
 * constructor flag asked for it) and then "start". Later ticks report "report_15" once and "ping"
 * every 60 counted seconds, and the playback ends with either "done" or "skip". secondsElapsed
 * counts only ticks that ran while not paused, because run returns early while paused. After
 * retire cancels the task and its Timer, start, pause, resume, reportCompleted and reportSkip all
 * return early.
 */
package com.jalnolin.joy.player;

import android.content.Context;

import com.jalnolin.joy.IHeartReporting.iHeartReporting;
import com.jalnolin.joy.log.Log;

import java.util.Timer;
import java.util.TimerTask;

final class ArtistRadioTimer extends TimerTask
{
	private final static String TAG = ArtistRadioTimer.class.getSimpleName();
	/**
	 * Seconds added to secondsElapsed per tick; it matches the 1000 ms period that start
	 * schedules.
	 */
	private final int FREQUENCY = 1; 

	private boolean reportNewListener = false;
	private boolean reported15 = false; 
	private boolean startReported = false;
	private boolean skipReported = false;

	private int secondsElapsed = 0;
	/**
	 * Starting at 0 means the first tick (secondsElapsed 0) does not ping; the first ping goes out
	 * when secondsElapsed reaches 60 and the next at 120.
	 */
	private int lastPingAt = 0;

	private boolean paused = false;
	private boolean retired = false;

	private iHeartReporting reporting;

	private Timer timer;
	private String playerKey;
	private String stationId;

	ArtistRadioTimer(Context context, String deviceId, String playerKey, String stationId, boolean reportNewListener)
	{
		this.playerKey = playerKey;
		this.stationId = stationId; 
		this.reportNewListener = reportNewListener;

		reporting = new iHeartReporting(context);
	}
	
	@Override
	public synchronized void run()
	{
		if (paused || retired)
		{
			return;
		}

		final String timeElapsedAsString = Integer.valueOf(secondsElapsed).toString() + " seconds"; 

		Log.d(TAG, "artistRadioTimerTask called at " + timeElapsedAsString);

		if (reportNewListener)
		{
			Log.i(TAG, "Reporting new listener");
			report("new"); 
			reportNewListener = false;
		}

		if (!startReported)
		{
			Log.d(TAG, "Reporting start for " + this.stationId);
			report("start");
			startReported = true;
		}

		// Ticks count 0, 1, 2 and so on, so this fires on the sixteenth unpaused tick, when
		// secondsElapsed is 15.
		if (!reported15 && secondsElapsed >= 15)
		{
			Log.d(TAG, "Reporting 15 seconds");
			report("report_15");
			reported15 = true;
		}

		if (secondsElapsed - lastPingAt >= 60)
		{
			Log.d(TAG, "Reporting " + timeElapsedAsString + " for 60s mark");
			report("ping");
			lastPingAt = secondsElapsed;
		}

		// The count is raised after reporting, so each report carries the count before this tick;
		// the first tick reports 0.
		secondsElapsed += FREQUENCY;
	}

	// -----------------------------------------------------------------------
    // -------- Reporting Utilities
    // -----------------------------------------------------------------------
	private void report(String status)
	{
		reporting.reportArtistRadio(stationId, playerKey, status, null, secondsElapsed);
	}

	/**
	 * The second status is sent only from the success callback of the first, so the server gets
	 * them in order; if the first report fails, the second is never sent. stationId and playerKey
	 * are copied at call time, while secondsElapsed is read when the callback runs.
	 */
	private void reportInOrder(final String firstStatus, final String secondStatus)
	{
		Log.d(TAG, "Reporting " + firstStatus + " followed by " + secondStatus);

		final String stationId = this.stationId;
		final String playerKey = this.playerKey;
		reporting.reportArtistRadio(stationId, playerKey, firstStatus, null, secondsElapsed, new iHeartReporting.ReportingCallback()
		{
			@Override
			public void onReportingSuccess()
			{
				reporting.reportArtistRadio(stationId, playerKey, secondStatus, null, secondsElapsed);
			}
		});
	}

	void reportCompleted()
	{
		if (retired)
		{
			return;
		}

		Log.d(TAG, "Reporting track completed");
		report("done");

		// pause must come before retire, because pause returns early once retired is set.
		pause(); 
		retire();
	}

	synchronized void reportSkip()
	{
		if (retired || skipReported)
		{
			return;
		}

		Log.d(TAG, "Reporting track skipped");

		// A skip before the first tick means "start" was never sent, so it is chained ahead of
		// "skip".
		if (!startReported)
		{
			reportInOrder("start", "skip"); 
			startReported = true;
		}
		else
		{
			report("skip");
		}

		skipReported = true;

		pause();
		retire();
	}

	// No more reporting will be done, and object will garbage collected automatically
	void retire()
	{
		Log.d(TAG, "Retiring timer - will be garbage collected");
		retired = true;

		// Cancel this TimerTask and its timer
		this.cancel();
		// timer is still null if start was never called; cancelling it also ends the Timer's
		// thread.
		if (timer != null) timer.cancel();
	}

	void start()
	{
		if (retired)
		{
			return;
		}

		Log.d(TAG, "Timer started");

		if (timer == null)
		{
			timer = new Timer();
		}

		try {
			// A delay of 0 runs the first tick at once. Timer throws IllegalStateException when
			// the task was already scheduled or cancelled, or the Timer was cancelled, so a second
			// start only logs.
			timer.scheduleAtFixedRate(this, 0, 1000);
		} catch (IllegalStateException ex) {
			Log.d(TAG, "Can't start timer: " + ex.getMessage());
		}
	}

	void pause()
	{
		if (retired) {
			return;
		}

		Log.d(TAG, "Timer paused");
		paused = true;
	}

	void resume()
	{
		if (retired) {
			return;
		}

		Log.d(TAG, "Timer resumed");
		paused = false;
	}

	@Override
	protected void finalize() throws Throwable
	{
		Log.d(TAG, "Finalizing by garbage collector");
		super.finalize();
	}
}
