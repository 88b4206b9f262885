/*
 * Keeps one RFCOMM link to a device and passes its data and states to a ReadUtils built from the
 * caller's handlers. connect cancels any running threads, and a ConnectThread then opens the
 * socket off the caller's thread. On success, connected starts a ConnectedThread whose read loop
 * hands each chunk to ReadUtils.ReadData. Under the service lock, each thread checks that it is
 * still the current one before it changes state, so a cancelled or replaced thread returns without
 * effect.
 */
package com.garlabex.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial (RFCOMM) link to the sensor unit. One thread connects, another reads; every chunk read
 * goes to {@link ReadUtils#ReadData(byte[], int)}, and connection states reach the caller through
 * {@link ReadUtils#setState(int)}.
 */
public class BluetoothTransferService {

	private static final String TAG = "BluetoothTransferService";
	/**
	 * The well-known Serial Port Profile service UUID, which serial-port devices advertise.
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final BluetoothAdapter mAdapter;
	private final ReadUtils readUtils;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothTransferService(Context context, Handler handler, Handler uiHandler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		readUtils = new ReadUtils(context, handler, uiHandler);
		mState = STATE_NONE;
	}

	/**
	 * The ReadUtils call runs while the service lock is held, so the states it receives come in
	 * the order they were set.
	 */
	private synchronized void setState(int state) {
		mState = state;
		readUtils.setState(state);
	}

	public synchronized int getState() {
		return mState;
	}

	/** Listening: nothing connected yet. */
	public synchronized void start() {
		cancelThreads();
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		// The state is CONNECTING before the thread can run. The thread's result blocks take the
		// same lock, so they wait until connect returns.
		setState(STATE_CONNECTING);
		mConnectThread.start();
	}

	/**
	 * Called only from ConnectThread.run. The caller holds the service lock and has already
	 * checked that it is still the current thread.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		readUtils.setConn(device);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		readUtils.stopConnection();
	}

	/** Written on the caller's thread; nothing is sent unless connected. */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			// The state check and the read of mConnectedThread happen under the lock. The write
			// itself runs outside it, so a slow socket does not block connect, stop or getState.
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	public void setCalibrationMode(boolean calibration) {
		readUtils.setCalibrationMode(calibration);
	}

	public void resetSession() {
		readUtils.resetStartSession();
	}

	public void endSession() {
		readUtils.endSession();
	}

	/**
	 * Every caller is synchronized, so this runs under the service lock. Closing the sockets makes
	 * a blocked connect or read throw, and the threads then find they are no longer current and
	 * return.
	 */
	private void cancelThreads() {
		mState = STATE_NONE;
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		@Override
		public void run() {
			mAdapter.cancelDiscovery();
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				cancel();
				synchronized (BluetoothTransferService.this) {
					if (mConnectThread != this) return;
					mConnectThread = null;
					mState = STATE_LISTEN;
				}
				// Reported after the lock is released.
				readUtils.connectionFailed();
				return;
			}
			synchronized (BluetoothTransferService.this) {
				// If connect or stop replaced or cancelled this thread while its connect was
				// succeeding, connected is not called.
				if (mConnectThread != this) return;
				connected(mmSocket, mmDevice);
			}
		}

		void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;
		private volatile boolean cancelled;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not available", e);
			}
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			while (!cancelled) {
				try {
					int n = mmInStream.read(buffer);
					// read returns -1 at end of stream. Turning that into an IOException sends it
					// down the same lost-connection path as a socket error.
					if (n < 0) throw new IOException("end of stream");
					// A cancel during the blocking read drops the chunk instead of passing it on.
					if (cancelled) return;
					readUtils.ReadData(buffer, n);
				} catch (IOException e) {
					synchronized (BluetoothTransferService.this) {
						// After cancel, the closed socket throws here as well. The cancelled flag
						// tells that case apart from a real loss, and only a real loss is
						// reported.
						if (cancelled || mConnectedThread != this) return;
						mConnectedThread = null;
						mState = STATE_LISTEN;
					}
					readUtils.connectionLost();
					return;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
				mmOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			cancelled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
