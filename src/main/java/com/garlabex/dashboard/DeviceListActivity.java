/*
 * Lets the user pick a Bluetooth device and returns it to the activity that started this one for a
 * result. onCreate fills one list with the bonded devices and starts discovery, and the receiver
 * appends each device that discovery reports. A tap stops discovery and returns the address with
 * RESULT_OK. onDestroy stops discovery and unregisters the receiver that onCreate registered.
 */
package com.garlabex.dashboard;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Device picker: lists the paired devices, then those that discovery finds. A tap returns
 * RESULT_OK with the device's address in {@link #EXTRA_DEVICE_ADDRESS}.
 */
public class DeviceListActivity extends ListActivity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesAdapter;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String entry = device.getName() + "\n" + device.getAddress();
				// A bonded device that discovery finds again gives the same name-and-address row,
				// so getPosition finds it and the list keeps one copy.
				if (mDevicesAdapter.getPosition(entry) < 0) {
					mDevicesAdapter.add(entry);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so that Back, or any finish without a tap, reports a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);
		mDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(mDevicesAdapter);
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			mDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mBtAdapter.cancelDiscovery();
		String entry = mDevicesAdapter.getItem(position);
		Intent intent = new Intent();
		// Each row ends with the address after the line break, and a Bluetooth address in its text
		// form XX:XX:XX:XX:XX:XX has 17 characters. Taking the last 17 characters therefore gets
		// the address whatever the name holds.
		intent.putExtra(EXTRA_DEVICE_ADDRESS, entry.substring(entry.length() - 17));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
