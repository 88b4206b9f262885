package com.garlabex.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import com.garlabex.io.BluetoothTransferService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import standin.SensorUnit;

/** The host's part: Bluetooth on, the sensor stand-in paired and wired to the RFCOMM socket. */
public class Harness {

	public static final String SENSOR_ADDRESS = "00:11:22:33:44:55";

	/** Pairs the stand-in and starts it on the shared RFCOMM socket's streams. */
	public static SensorUnit pairSensor(int deviceType) throws Exception {
		pairDevice(deviceType);
		ShadowBluetoothSocket shadow = shadowOf(socket());
		SensorUnit sensor = new SensorUnit(deviceType, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
		sensor.start();
		return sensor;
	}

	/** Bluetooth on and the device paired, with nothing on the socket's other end yet. */
	public static void pairDevice(int deviceType) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(SENSOR_ADDRESS);
		shadowOf(device).setName("Sensor " + deviceType);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}

	public static BluetoothSocket socket() throws Exception {
		return ShadowBluetoothDevice.newInstance(SENSOR_ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	public static ActivityController<MainActivity> startMain() throws Exception {
		freshProcess();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(0);
		return controller;
	}

	/**
	 * A new process: the app's static state (the link, the adapter, the device type) starts
	 * empty, as it does on a phone, instead of carrying over from the previous test.
	 */
	public static void freshProcess() throws Exception {
		if (transferService() != null) {
			// Lets the last test's link wind down and hands what it sent to that test's screen.
			transferService().stop();
			sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (String name : new String[] {"mTransferService", "mBluetoothAdapter", "callerHandler", "calibrationHandler"}) {
			Field field = WebaContext.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		for (String name : new String[] {"connected", "calibrationInProgress"}) {
			Field field = WebaContext.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
		Field type = WebaContext.class.getDeclaredField("deviceType");
		type.setAccessible(true);
		type.setShort(null, (short) 0);
		((WebaContext) RuntimeEnvironment.getApplication()).onCreate();
	}

	/** The app's current link to the sensor. */
	public static BluetoothTransferService transferService() throws Exception {
		Field service = WebaContext.class.getDeclaredField("mTransferService");
		service.setAccessible(true);
		return (BluetoothTransferService) service.get(null);
	}

	/** Picks the paired sensor like a user and waits until the link is up. */
	public static void connect(MainActivity main) {
		pick(main);
		waitFor(() -> ((WebaContext) main.getApplication()).isConnected(), 5000);
	}

	/** Connect menu item, then the device in DeviceListActivity. */
	public static void pick(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.scan));
		Intent started = shadowOf(main).getNextStartedActivity();
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, started).setup();
		ListView view = list.get().getListView();
		shadowOf(view).performItemClick(0);
		Intent result = shadowOf(list.get()).getResultIntent();
		shadowOf(main).receiveResult(started, shadowOf(list.get()).getResultCode(), result);
	}

	/** Starts the dashboard and connects it to a paired stand-in of the given type. */
	public static MainActivity connected(int deviceType) throws Exception {
		pairSensor(deviceType);
		MainActivity main = startMain().get();
		connect(main);
		return main;
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The first EditText in a dialog, as a user would type into it. */
	public static EditText editText(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Lets the app's threads run for ms of real time while the main looper is idled. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			idle(20);
		}
		return true;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
