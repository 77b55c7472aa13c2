package com.torvero.yst;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;

import java.util.function.BooleanSupplier;

import stubs.Servers;

/** Starts the servers of stubs/ once, and waits for results that arrive through the paused main looper. */
public abstract class SdkTestBase {

	@BeforeClass
	public static void startServers() throws Exception {
		Servers.start();
	}

	/** Idles the main looper until the condition holds; fails after ms milliseconds. */
	public static void idleUntil(String what, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
