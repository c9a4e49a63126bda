/*
 * Base for the Robolectric tests. Before each test it starts a StandInServer on free ports and
 * points the static port Constants and the "server" preference at loopback. It also sets a
 * connected Wi-Fi on the shadow WifiManager, and it closes the server after each test. Helpers
 * drive screens the way a user would: they click views, wait for the next started activity and
 * build it from that intent. waitFor keeps running the main looper in real time, so Handler
 * messages from the app's network threads are handled while a test waits.
 */
package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.example.smartlinklib.SmartLinkManipulator;
import com.pelvolix.airguard.constants.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs each test against the stand-in server and purifiers on free loopback ports, with the app
 * pointed at them: nothing leaves this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AirGuardTestBase {
	/**
	 * The Wi-Fi password the StandInServer accepts. Tests pass a different one to see
	 * configuration fail.
	 */
	static final String WIFI_PASSWORD = "wifi-pass-1";
	protected StandInServer standIn;

	@Before
	public void startStandIn() throws Exception {
		// Passing 0 for the first two ports lets the system pick free ones, and serverPort and
		// broadcastPort report which were picked.
		standIn = new StandInServer(0, 0, SmartLinkManipulator.PORT, WIFI_PASSWORD);
		// The Constants ports are static. A test that changes them, such as with silentPort, does
		// not affect the next test, because this method sets them again before each one.
		Constants.SERVER_PORT = standIn.serverPort();
		Constants.BROADCAST_PORT = standIn.broadcastPort();
		useLoopback();
	}

	@After
	public void stopStandIn() {
		standIn.close();
	}

	/**
	 * The "server" setting at 127.0.0.1 and a Wi-Fi address of 127.0.0.1, whose subnet broadcast
	 * is 127.0.0.255, on the network named "HomeWifi".
	 */
	static void useLoopback() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// commit() stores the address synchronously, before any activity built by a test reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", "127.0.0.1")
				.commit();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("HomeWifi");
		// From here on, WifiManager reports this connection, so the app sees a loopback address
		// and the network name HomeWifi.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** A free port on the address, where nothing answers. */
	static int silentPort(String address) throws IOException {
		// Binding to port 0 takes a free port. The socket closes on return, so nothing on that
		// port answers a later datagram.
		try (DatagramSocket nobody = new DatagramSocket(new InetSocketAddress(address, 0))) {
			return nobody.getLocalPort();
		}
	}

	/** Logs in as the stand-in's user "alice_01", as LoginActivity leaves it. */
	void loggedIn(String... deviceIds) {
		// Registers the test user with the StandInServer. Each listed purifier gets that owner and
		// the name "Room <id>", such as "Room AG0001", which the list tests expect.
		standIn.users.put("alice_01", "secret1");
		for (String id : deviceIds) {
			standIn.purifiers.get(id).owner = "alice_01";
			standIn.purifiers.get(id).name = "Room " + id;
		}
		// Stores the same preference LoginActivity's handler saves on success, so a test can open
		// device screens without logging in.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
				.edit().putString("name", "alice_01").commit();
	}

	/** Runs the main looper, with real time for the network, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A 15 s limit, so a condition that never holds fails the test with "timed out" instead of
		// hanging.
		long deadline = System.nanoTime() + 15_000_000_000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < deadline);
			// idle() runs the queued main-looper tasks, such as Handler messages posted by the
			// app's threads. The sleep gives those threads real time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Keeps the main looper running for the given real time. */
	static void pause(long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1_000_000L;
		// The condition depends only on time, so the looper keeps being idled for the whole pause.
		waitFor(() -> System.nanoTime() > end);
	}

	/** The drawable resource a view's background was last set from. */
	static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** Waits for the intent of the screen that activity starts next. */
	static Intent started(Activity activity) throws InterruptedException {
		Intent[] intent = new Intent[1];
		// A one-element array holds the result because a lambda cannot assign a local variable.
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** Waits for the screen that activity starts next, checks its class and opens it. */
	static <T extends Activity> T next(Activity activity, Class<T> expected) throws Exception {
		Intent intent = started(activity);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup() takes the new activity through create, start and resume, so its views can be
		// clicked right away.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// performClick returns true only when a click listener ran, so a view with no listener
		// fails the test here.
		assertTrue(view.performClick());
	}
}
