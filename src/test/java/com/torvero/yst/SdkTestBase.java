/*
 * Each test runs against the servers of stubs/ with the SDK put back to its state at class load.
 * startServers starts the servers and snapshots every non-final static of the SDK once. newProcess
 * then closes the old connection, writes that snapshot back, resets the backend's company and
 * agents, and starts tracking activities through a lifecycle proxy. closeScreens uses the tracked
 * lifecycle steps to drive each open activity down to destroyed. Tests call startApp first and
 * then wait for asynchronous results with idleUntil, which runs the paused main looper between
 * checks.
 */
package com.torvero.yst;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Looper;

import com.torvero.android.yst.YoukeApi;
import com.torvero.yst.api.Const;
import com.torvero.yst.xmpp.XmppConnUtils;
import com.torvero.yst.xmpp.XmppLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.Backend;
import stubs.Servers;

/**
 * Starts the servers of stubs/ once; before each test puts the SDK back as a new app process has it, after it closes the
 * screens it left open; starts the SDK as the host does (startApp); waits for results that arrive through the paused
 * main looper (idleUntil).
 */
public abstract class SdkTestBase {

	/** The static fields of the SDK's classes as loaded, taken before the first test. */
	private static Map<Field, Object> loaded;

	/**
	 * Set anew by newProcess before every test, so a field never carries an earlier test's
	 * Application or YoukeApi.
	 */
	protected Application app;
	protected YoukeApi api;
	/** The activities of this test not yet destroyed, with their last lifecycle step. */
	private final Map<Activity, String> screens = new ConcurrentHashMap<>();

	/**
	 * Runs once per test class: the servers are started every time, but the null check keeps the
	 * first snapshot, taken before any test has changed a static.
	 */
	@BeforeClass
	public static void startServers() throws Exception {
		Servers.start();
		if (loaded != null) return;
		loaded = new HashMap<>();
		for (Class<?> c : sdkClasses()) {
			for (Field f : c.getDeclaredFields()) {
				// Only static, non-final fields are kept, because instance fields belong to no
				// shared state and static finals cannot be written back through Field.set.
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				// Copies collections and maps so that later writes by the SDK to the live object
				// cannot change the snapshot.
				loaded.put(f, copy(f.get(null)));
			}
		}
	}

	/**
	 * Each Robolectric test has a new Application (new settings, storage and device id), but the SDK's classes and their
	 * statics stay: singletons holding an earlier test's context, login state, listeners, the connection of an earlier
	 * guest. Closes that connection and sets every static of the SDK back to its value at class load; puts back the
	 * backend's company settings and online agents of the data file.
	 */
	@Before
	public void newProcess() throws Exception {
		// Closed before the statics are reset; otherwise the reset drops the only reference to the
		// previous guest's open connection.
		XmppConnUtils.getInstance(null).closeConnect(); // XmppLogin.disconnect ignores a disconnect within 5 s of a login
		// Copied again on every restore, so a test that fills a restored collection never alters
		// the snapshot the next test gets.
		for (Map.Entry<Field, Object> e : loaded.entrySet()) e.getKey().set(null, copy(e.getValue()));
		// The company settings every test starts from; a test that changes mode, queue or flags
		// leaves nothing behind for the next one.
		Backend.Company c = Servers.backend.company(Servers.appKey);
		c.mode = "human";
		c.appEndTime = 5;
		c.kcxpLogin = false;
		c.listReply = false;
		c.queue.clear();
		// op1 and op2 online and op3 offline, so agent lists and sends see the same agents in
		// every test.
		Servers.agent("op1");
		Servers.agent("op2");
		Servers.agentOffline("op3");
		app = RuntimeEnvironment.getApplication();
		api = YoukeApi.getInstance(app);
		// A dynamic proxy implements only the needed callbacks by name; SaveInstanceState and
		// other calls fall through and return null, which is fine for void methods.
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, a) -> {
					if (m.getName().equals("onActivityDestroyed")) screens.remove(a[0]);
					else if (m.getName().matches("onActivity(Created|Started|Resumed|Paused|Stopped)")) screens.put((Activity) a[0], m.getName());
					// Object methods also reach the handler; they get fixed answers because a null
					// would fail on unboxing to int or boolean.
					return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == a[0] : null;
				}));
	}

	/** Closes the screens the test left open, as the system does when the app ends: their timers stop. */
	@After
	public void closeScreens() {
		// The ConcurrentHashMap lets onActivityDestroyed remove entries during this loop without a
		// ConcurrentModificationException.
		Instrumentation in = ActivityThread.currentActivityThread().getInstrumentation();
		for (Map.Entry<Activity, String> e : screens.entrySet()) {
			// Steps are run in system order: a resumed screen is paused, stopped, then destroyed,
			// while a stopped one is only destroyed.
			if (e.getValue().equals("onActivityResumed")) in.callActivityOnPause(e.getKey());
			if (e.getValue().matches("onActivity(Started|Resumed|Paused)")) in.callActivityOnStop(e.getKey());
			in.callActivityOnDestroy(e.getKey());
		}
	}

	/** Every class of the SDK (src/main/java), initialised. */
	private static List<Class<?>> sdkClasses() throws Exception {
		// Finds the classes root from the URL of a known class: removing the relative name
		// "com/torvero/yst/api/Const.class" from ".../classes/com/torvero/yst/api/Const.class"
		// leaves ".../classes/".
		String known = "com/torvero/yst/api/Const.class", path = Const.class.getClassLoader().getResource(known).getPath();
		Path root = Paths.get(path.substring(0, path.length() - known.length()));
		// Walks only the SDK's package tree, so the test classes under the same root are not
		// snapshotted.
		try (Stream<Path> files = Files.walk(root.resolve("com/torvero"))) {
			List<Class<?>> res = new ArrayList<>();
			for (Path f : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
				// Turns a relative path such as "a/B$C.class" into "a.B$C.class"; the substring
				// then cuts the 6 characters of ".class", and the "$" of inner classes stays as
				// Class.forName expects.
				String name = root.relativize(f).toString().replace(File.separatorChar, '.');
				// initialize is true so that the static initialisers have run before the snapshot
				// reads the fields.
				res.add(Class.forName(name.substring(0, name.length() - 6), true, Const.class.getClassLoader()));
			}
			return res;
		}
	}

	/** A copy of a collection or map (the SDK fills some static ones), else the value itself. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object copy(Object v) throws ReflectiveOperationException {
		if (v instanceof Collection) {
			// The copy has the same concrete class, so a concurrent map stays concurrent; this
			// needs an accessible no-argument constructor, or the ReflectiveOperationException
			// ends the class setup.
			Collection c = (Collection) v.getClass().getDeclaredConstructor().newInstance();
			// Shallow copy: the elements themselves are shared with the original.
			c.addAll((Collection) v);
			return c;
		}
		if (v instanceof Map) {
			Map m = (Map) v.getClass().getDeclaredConstructor().newInstance();
			m.putAll((Map) v);
			return m;
		}
		// Any other value, including null and arrays, is kept as the same reference.
		return v;
	}

	/**
	 * The host app starts the SDK in this test's Application (onAppStart with the backend's app key); waits until this
	 * device is registered as a guest of its own and logged in with it. Returns the guest's id.
	 */
	public static String startApp() {
		YoukeApi api = YoukeApi.getInstance(RuntimeEnvironment.getApplication());
		// Uses the app key the backend knows, so the registration has a company to belong to.
		api.onAppStart(Servers.appKey);
		XmppLogin login = XmppLogin.getInstance(api.getContext());
		idleUntil("this device's guest logged in", () -> {
			// All three must hold for the backend's guest: a registration, a login, and a
			// connection whose user begins with the guest's openfireId and "@". This keeps a login
			// under another id from counting, and String.valueOf turns a missing user into "null"
			// rather than throwing.
			Backend.Guest g = Servers.backend.guestByDevice(Servers.appKey, Const.vilden);
			return g != null && api.hasRegSucess() && login.hasLogin()
					&& String.valueOf(XmppConnUtils.getInstance(null).getConnectObj().getUser()).startsWith(g.openfireId + "@");
		}, 20000);
		// The id the SDK logged in with, which the tests use to look up the guest in
		// Servers.backend.guests.
		return login.getLoginId();
	}

	/** Idles the main looper until the condition holds; fails after ms milliseconds. */
	public static void idleUntil(String what, BooleanSupplier condition, long ms) {
		// The deadline is wall-clock time, because the servers answer on real threads; the
		// looper's clock would not see their delay.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Runs the tasks queued on the paused main looper; results that network threads post
			// there only take effect here.
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after idling, so a condition already met after the first pass returns
			// without sleeping.
			if (condition.getAsBoolean()) return;
			// fail throws an AssertionError, which is the only way out of the loop apart from the
			// condition holding.
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				// Gives the server and SDK threads time to post more work before the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
