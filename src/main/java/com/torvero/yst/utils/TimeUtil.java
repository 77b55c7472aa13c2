/*
 * Subclasses supply exec and call start once for each timer they want.
 */
package com.torvero.yst.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * After start, runs exec every given number of seconds on a background (daemon) timer thread,
 * first one period after start. An exception from exec is logged and the timer keeps running.
 */
public abstract class TimeUtil {

	private final int mSeconds;

	public TimeUtil(int seconds) {
		mSeconds = seconds;
	}

	public abstract void exec();

	public void start() {
		// Multiplied as a long, so large second counts do not overflow int; a value of 0 or less
		// makes the schedule call throw IllegalArgumentException.
		long period = mSeconds * 1000L;
		// At a fixed rate, runs that fall behind follow one another quickly to catch up.
		new Timer(true).scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					exec();
				} catch (Exception e) {
					Lg.error(e);
				}
			}
		}, period, period);
	}
}
