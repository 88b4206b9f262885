/*
 * Holds shared state for one connected sensor device. It owns the Bluetooth transfer service and a
 * static handler that passes the service's messages on to the current UI handler and the
 * calibration handler. It also keeps live workout values written by other code, settings cached
 * from SharedPreferences, and GPS distance and speed. Each device command is a frame of four
 * decimal digits, each sent as its numeric value, followed by a 0xFF end byte. setHandler must run
 * before connection, location or device-type messages arrive, since those are posted to the caller
 * handler. The settings setters write preferences only, so the cached fields change only when
 * initSettings runs again.
 */
package com.garlabex.dashboard;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garlabex.app_settings.CalibrationActivity;
import com.garlabex.http.WebaServer;
import com.garlabex.io.BluetoothTransferService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WebaContext extends Application implements LocationListener {

	private TelephonyManager telephonyManager;
	
	private WebaServer webaServer;
	
	public static final short DEVICE_TYPE_KAYAK = 4;
	public static final short DEVICE_TYPE_POWERGRINDER = 7;
	public static final short DEVICE_TYPE_SWIM = 8;
	public static final short DEVICE_TYPE_ROWER = 13;
	public static final short DEVICE_TYPE_CANOE = 15;
	public static final short DEVICE_TYPE_OAR = 16;

	public final static short INTERPOLATION_RATIO = 1;

	private int hbr = 0;
	private int cadence = 0;
	private long forcePerRevolutionA = 0;
	private long forcePerRevolutionB = 0;
	private long forceAverageA = 0;
	private long forceAverageB = 0;
	private long powerPerRevolution = 0;
	private long powerAverage = 0;
	/**
	 * Starts at 0 rather than -1, so both thresholds are 0 until setPowerRequested runs, and any
	 * positive power per revolution gives trend 1.
	 */
	private long powerRequested = 0;
	private long powerRequestedThresholdLow = 0;
	private long powerRequestedThresholdHigh = 0;
	private int workoutTrend = -1;
	/* -1 - nothing, 0 - steady, 1 - up, 2 - down */

	private float distance = 0;
	/**
	 * Latest GPS speed in metres per second. distance above holds kilometres summed by
	 * onLocationChanged.
	 */
	private float velocity = 0;

	private int balanceLeft = 0;
	private int balanceRight = 0;

	private SharedPreferences prefs;

	private Location prevLoc = null;

	public String sessionId;

	/**
	 * Variable which stores the last measured distance
	 */
	private float prevDistance;

	/**
	 * The {@link LocationManager} used in obtaining speed and distance
	 */
	private LocationManager lm = null;

	/**
	 * Boat multiplier, set from the boat type in the menu (1 for sweep,
	 * 2 for skull). Defaults to 2.
	 */
	public short boat_multiplier = 2;

	/**
	 * Override of <code>Application</code>'s <code>onCreate</code> method.
	 * Initializes the Bluetooth adapter, the preferences, the web server and
	 * the menu settings.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The adapter is static, so it is fetched only once per process.
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		webaServer = new WebaServer(this);
		initSettings();
	}

	// Member object for the Waba services
	private static BluetoothTransferService mTransferService = null;
	// Local Bluetooth adapter
	private static BluetoothAdapter mBluetoothAdapter = null;
	// Handler of the calling activity
	private static Handler callerHandler;
	/**
	 * mHandler acts on MESSAGE_STATE_CHANGE, MESSAGE_TOAST and the two calibration results. This
	 * class itself posts MESSAGE_TOAST_MAIN, READ_LOC and MESSAGE_DEVICE_INIT to the caller
	 * handler.
	 */
	public static final int MESSAGE_STATE_CHANGE = 101;
	public static final int MESSAGE_DEVICE_NAME = 102;
	public static final int MESSAGE_TOAST = 103;
	public static final int MESSAGE_READ = 104;
	public static final int MESSAGE_WRITE = 105;
	public static final int MESSAGE_TOAST_MAIN = 106;
	public static final int READ_LOC = 108;
	public static final int MESSAGE_DEVICE_INIT = 109;
	// Key names used in handler message bundles
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	public static final String TOAST_MAIN = "toast_main";

	/**
	 * A null argument is ignored, so the previously set handler stays in use.
	 */
	public void setHandler(Handler handler) {

		if (null != handler) {
			callerHandler = handler;
		}
	}

	/**
	 * A static anonymous class has no enclosing instance, so this handler can only read and write
	 * static fields. That is why the connection flag, tempAddress, the calibration values and the
	 * coefficients it sends are static.
	 */
	private static final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				// Connection states from the service are 3, 2, 1 and 0 (stopped). They are forwarded
				// to the caller as 201, 2 and 1, and the first two carry the address being connected to.
				case BluetoothTransferService.STATE_CONNECTED:
					// connected
					Message msg_connected = callerHandler.obtainMessage(MainActivity.CONNECTED);
					// tempAddress was set by start or startSpecific before connect, so the UI gets
					// the address that was being connected to.
					Bundle bundle_connected = new Bundle();
					bundle_connected.putString("device_address", tempAddress);
					msg_connected.setData(bundle_connected);
					callerHandler.sendMessage(msg_connected);
					connected = true;
					// Once connected, the device is immediately sent command 0026.
					requestDeviceId();

					break;
				case BluetoothTransferService.STATE_CONNECTING:
					// connecting
					Message msg_connecting = callerHandler.obtainMessage(2);
					Bundle bundle_connectiong = new Bundle();
					bundle_connectiong.putString("device_address", tempAddress);
					msg_connecting.setData(bundle_connectiong);
					callerHandler.sendMessage(msg_connecting);
					break;
				case BluetoothTransferService.STATE_NONE:
				case BluetoothTransferService.STATE_LISTEN:
					connected = false;

					Message msg_listen = callerHandler.obtainMessage(1);
					callerHandler.sendMessage(msg_listen);

					if (connected) {
						connected = false;
					}
					break;
				}
				break;
			// On this result calibration mode is switched off and the calibration handler gets
			// CalibrationActivity.MESSAGE_NOT_MEAN. calibrationInProgress is cleared, so a later
			// initCalibration can start a new run.
			case CALIBRATION_RESULT_NOT_MEAN: {
				mTransferService.setCalibrationMode(false);

				Message msgMean = calibrationHandler.obtainMessage(CalibrationActivity.MESSAGE_NOT_MEAN);
				calibrationHandler.sendMessage(msgMean);
				calibrationInProgress = false;
				// falls through to forward the toast
			}
			case MESSAGE_TOAST: {
				Message msg_toast = callerHandler.obtainMessage(MESSAGE_TOAST_MAIN);
				Bundle bundle = new Bundle();
				// The text is moved from the "toast" key to "toast_main"; if the incoming message
				// has no "toast" key, null is forwarded.
				bundle.putString("toast_main", msg.getData().getString("toast"));
				msg_toast.setData(bundle);
				callerHandler.sendMessage(msg_toast);
				break;
			}

			case CALIBRATION_RESULT_MEAN:
				/*Turn off calibration mode on service*/
				stopCalibration();
				mTransferService.setCalibrationMode(false);
				
				// A result without "meanForce" counts as 0.
				Double meanForce = msg.getData().getDouble("meanForce", 0);
				// Step 1 stores the mean raw reading with no load. For any step other than 1 or 2
				// nothing is sent and calibrationInProgress stays true.
				if(calibrationStep == 1){
					zeroForce = meanForce;
					Message msgMean = calibrationHandler.obtainMessage(CalibrationActivity.MESSAGE_MEAN);
					calibrationHandler.sendMessage(msgMean);
					calibrationInProgress = false;
				}
				if(calibrationStep == 2){
					tensionForce = meanForce;
					// Linear fit through (zeroForce, 0) and (tensionForce, tension). Example:
					// zeroForce 100, tensionForce 600, tension 50 gives coefA 0.1 and coefB -10,
					// so 0.1*600-10 = 50 and 0.1*100-10 = 0.
					double coefA = 0.0;
					// If both means are equal, coefA stays 0 and coefB comes out as 0 as well.
					if((tensionForce - zeroForce) != 0){
						coefA = (calibrationTension / (tensionForce - zeroForce));
					}
					double coefB = coefA * (-1.0) * zeroForce;
					// kLA and kLB go out as the angle coefficients, and kFBa and kFBb as the angle
					// zero values.
					writeCoeffOAR(coefA, coefB, kLA, kLB, kFBa, kFBb);
					Message msgMean = calibrationHandler.obtainMessage(CalibrationActivity.MESSAGE_MEAN);
					Bundle bundle = new Bundle();
					bundle.putDouble("cA", coefA);
					bundle.putDouble("cB", coefB);
					bundle.putDouble("a1", kLA);
					bundle.putDouble("a2", kLB);
					bundle.putDouble("z1", kFBa);
					bundle.putDouble("z2", kFBb);
					// oFA is only reported to the calibration screen; it is not part of the frame
					// sent to the device.
					bundle.putDouble("zf", oFA);
					msgMean.setData(bundle);
					calibrationHandler.sendMessage(msgMean);
					calibrationInProgress = false;
				}
				
				break;

			default:
				;

			}
		}
	};

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Written only by mHandler on service state changes, so it follows the service rather than any
	 * call made here.
	 */
	private static boolean connected = false;

	/**
	 * Connects to the saved device. The string "null" marks that no device has been saved. Unlike
	 * startSpecific, this always builds a new transfer service, stopping the previous one, and each
	 * build registers for location updates again.
	 */
	public boolean start() {

		deviceAddress = prefs.getString("device_address", "null");
		tempAddress = deviceAddress;
		/* Start the BluetoothService */
		setupTransferService(callerHandler);
		if (mTransferService != null) {
			// Only if the service is idle, do we know that we haven't
			// started already
			if (mTransferService.getState() == BluetoothTransferService.STATE_NONE) {
				// Start the Bluetooth services
				mTransferService.start();
			}
		}
		// If already connected, the saved address is not dialled again.
		if (!isConnected() && mBluetoothAdapter.isEnabled()) {
			// Get the BLuetoothDevice object
			if (!"null".equals(deviceAddress)) {
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(deviceAddress);
				// Attempt to connect to the device
				mTransferService.connect(device);
			}

		}
		
		return true;
	}

	/**
	 * Static so the static mHandler can attach it to connected and connecting messages.
	 */
	private static String tempAddress;

	public WebaServer getWebaServer() {
		return this.webaServer;
	}
	/**
	 * uiHandler is used only when no service exists yet; an existing service keeps the handler it
	 * was built with. tempAddress is updated even when no connection attempt follows.
	 */
	public boolean startSpecific(String connAddress, Handler uiHandler) {
		tempAddress = connAddress;
		if (mTransferService == null) {

			setupTransferService(uiHandler);
		}
		if (mTransferService != null) {
			// Only if the service is idle, do we know that we haven't
			// started already
			if (mTransferService.getState() == BluetoothTransferService.STATE_NONE) {
				// Start the Bluetooth services
				mTransferService.start();
			}
		}
		if (!isConnected() && mBluetoothAdapter.isEnabled()) {
			// Get the BLuetoothDevice object
			if (!"null".equals(connAddress)) {
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(connAddress);
				// Attempt to connect to the device
				mTransferService.connect(device);
			}
		}
		
		return true;
	}

	/**
	 * Location updates keep running; stopLocationService removes them separately.
	 */
	public boolean stop() {
		if (mTransferService != null) {
			mTransferService.stop();
		}
		return true;
	}

	/**
	 * Scale for coefficients sent by writeCoeffOAR, keeping five decimal places: 0.123456 is sent
	 * as 12345.
	 */
	private static double g_fTransferCoef = 100000;
	/**
	 * Which calibration step is running: 1 records the zero mean, 2 records the mean under tension
	 * and sends coefficients.
	 */
	private static int calibrationStep;
	private static Handler calibrationHandler;
	private static double calibrationTension = 0.0;
	private static double zeroForce = 0.0;
	private static double tensionForce = 0.0;
	private static boolean calibrationInProgress = false;

	public static final int CALIBRATION_RESULT_MEAN = 110;
	public static final int CALIBRATION_RESULT_NOT_MEAN = 111;

	private void setupTransferService(Handler uiHandler) {
		// A service that is replaced is stopped first, so its threads and socket are released.
		if (mTransferService != null) mTransferService.stop();
		mTransferService = new BluetoothTransferService(this, mHandler, uiHandler);
		// Each new service registers this object for GPS updates again.
		startLocationService();
	}

	private boolean startLocationService() {
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// GPS fixes at most every 1000 ms and every 2 metres of movement.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2,
				this);
		return true;
	}

	public boolean stopLocationService() {
		// lm is set only by startLocationService, so this must come after a transfer service has
		// been set up.
		lm.removeUpdates(this);
		return true;
	}

	/**
	 * The handler and the tension are replaced on every call. Calibration mode, the step and
	 * command 0092 are started only when no run is in progress, so calling again mid-run changes
	 * the tension used by step 2 but not the step.
	 */
	public void initCalibration(int step, Handler handler, double tension) {
		calibrationHandler = handler;
		if (!calibrationInProgress) {
			mTransferService.setCalibrationMode(true);
			calibrationInProgress = true;
			calibrationStep = step;
			startCalibration();
		}
		calibrationTension = tension;
	}

	/**
	 * True for the large and extra-large screen size classes; normal and small screens give false.
	 */
	public boolean isTablet() {
		boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
	
	/**
	 * Frame layout shared by the fixed-command methods below: each digit character minus 48 (the
	 * code of '0') becomes its numeric value. Here "0026" gives {0, 0, 2, 6, -1}.
	 */
	private static void requestDeviceId(){
		
		
		String  cs = "0026";		
		
		// (byte)-1 is 0xFF, the end marker of every frame.
		byte g_cEnd = (byte)-1;
		
		
		byte[] szMessage = new byte[5];

    	char[] tmpArray;
    	tmpArray = cs.toCharArray();
    	
		szMessage[4] = g_cEnd;
		szMessage[3] = (byte)(tmpArray[3] - 48);
		szMessage[2] = (byte)(tmpArray[2] - 48);
		szMessage[1]= (byte)(tmpArray[1] - 48);
		szMessage[0] = (byte)(tmpArray[0] - 48);
	

		mTransferService.write(szMessage);
		
		
	}
	
	/**
	 * Sends {0, 0, 9, 1, -1}. The method is static and used by mHandler, so it needs
	 * mTransferService to exist.
	 */
	public static void stopCalibration(){
    	String  cs = "0091";		
		
		byte g_cEnd = (byte)-1;
		
		
		byte[] szMessage = new byte[5];

    	char[] tmpArray;
    	tmpArray = cs.toCharArray();
    	
		szMessage[4] = g_cEnd;
		szMessage[3] = (byte)(tmpArray[3] - 48);
		szMessage[2] = (byte)(tmpArray[2] - 48);
		szMessage[1]= (byte)(tmpArray[1] - 48);
		szMessage[0] = (byte)(tmpArray[0] - 48);
	

		mTransferService.write(szMessage);
    }
    
    /**
     * Sends {0, 0, 9, 2, -1}.
     */
    public static void startCalibration(){
    	String  cs = "0092";		
		
		byte g_cEnd = (byte)-1;
		
		
		byte[] szMessage = new byte[5];

    	char[] tmpArray;
    	tmpArray = cs.toCharArray();
    	
		szMessage[4] = g_cEnd;
		szMessage[3] = (byte)(tmpArray[3] - 48);
		szMessage[2] = (byte)(tmpArray[2] - 48);
		szMessage[1]= (byte)(tmpArray[1] - 48);
		szMessage[0] = (byte)(tmpArray[0] - 48);
	

		mTransferService.write(szMessage);
    }
    
    /**
     * Builds a 26-byte payload: 0, 3, then four coefficients of five bytes each, then two angle
     * zero values of two bytes each. It is sent after the digits of 0071 and before the 0xFF end
     * byte. Every payload byte stays in 0..127, so none equals the end byte.
     */
    private static void writeCoeffOAR(double coefA, double coefB, double coefAngle1, double coefAngle2,
    								 double zeroValueAngle1, double zeroValueAngle2){
    	int nCoefsInx = 0;
    	byte[] szCoefs = new byte[512];
    	
    	
		int nParam;
		double dParam;
		
		/*coefA*/
		szCoefs[nCoefsInx] = 0; nCoefsInx++;
		szCoefs[nCoefsInx] = 3; nCoefsInx++;
		
		dParam = coefA;
		// Sign byte (1 if negative), then the scaled magnitude in four 7-bit groups, high first.
		// Example: 0.1 scales to 10000, giving 0, 0, 0, 78, 16. The 28-bit mask keeps only
		// magnitudes below about 2684.35 intact.
		nParam = Math.abs((int)(dParam * g_fTransferCoef)) & 0xFFFFFFF;
		szCoefs[nCoefsInx] = ((byte)(dParam < 0 ? 1 : 0)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 21) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 14) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 7) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)(nParam & 0x7F)); nCoefsInx++;
		
		/*coefB*/
		dParam = coefB;
		// Example: -10 scales to 1000000 with sign 1, giving 1, 0, 61, 4, 64.
		nParam = Math.abs((int)(dParam * g_fTransferCoef)) & 0xFFFFFFF;
		szCoefs[nCoefsInx] = ((byte)(dParam < 0 ? 1 : 0)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 21) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 14) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 7) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)(nParam & 0x7F)); nCoefsInx++;
		
		/*coefAngle1*/
		dParam = coefAngle1;
		nParam = Math.abs((int)(dParam * g_fTransferCoef)) & 0xFFFFFFF;
		szCoefs[nCoefsInx] = ((byte)(dParam < 0 ? 1 : 0)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 21) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 14) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 7) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)(nParam & 0x7F)); nCoefsInx++;
		
		/*coefAngle2*/
		dParam = coefAngle2;
		nParam = Math.abs((int)(dParam * g_fTransferCoef)) & 0xFFFFFFF;
		szCoefs[nCoefsInx] = ((byte)(dParam < 0 ? 1 : 0)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 21) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 14) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 7) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)(nParam & 0x7F)); nCoefsInx++;
	
		/*zeroValueAngle1*/
		nParam = ((int)(zeroValueAngle1)) & 0x3FFF;
		// Zero values are truncated to int and kept to their low 14 bits as two 7-bit bytes, with
		// no sign byte. -1 becomes 127, 127.
		szCoefs[nCoefsInx] = ((byte)((nParam >> 7) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)(nParam & 0x7F)); nCoefsInx++;
		
		
		/*zeroValueAngle2*/
		nParam = ((int)(zeroValueAngle2)) & 0x3FFF;
		szCoefs[nCoefsInx] = ((byte)((nParam >> 7) & 0x7F)); nCoefsInx++;
		szCoefs[nCoefsInx] = ((byte)(nParam & 0x7F));
		
		// The last byte above was stored without advancing the index, so this step brings the
		// count to 26.
		nCoefsInx += 1;
		/*Send message*/
	    String  cs = "0071";		
			
		byte g_cEnd = (byte)-1;
					
		// 4 command digits, 26 payload bytes and the end byte make 31 bytes, with the end byte at
		// index 30.
		byte[] szMessage = new byte[nCoefsInx + 5];
		
	    char[] tmpArray;
	    tmpArray = cs.toCharArray();
		    	
			szMessage[4 + nCoefsInx] = g_cEnd;
			szMessage[3] = (byte)(tmpArray[3] - 48);
			szMessage[2] = (byte)(tmpArray[2] - 48);
			szMessage[1]= (byte)(tmpArray[1] - 48);
			szMessage[0] = (byte)(tmpArray[0] - 48);
			// The payload fills indexes 4 to 29, between the command digits and the end byte.
			for(int i = 0; i < nCoefsInx; i++){
				szMessage[i + 4] = szCoefs[i];
			}
		Log.d(TAG, "writeCoeffOAR coefA: " + coefA + "; coefB: "+ coefB);
		mTransferService.write(szMessage);
		 
    }
    
    /**
     * Sends 0001 now and 0048 three seconds later. The Handler binds to the calling thread's
     * Looper, so the delayed write runs on that thread rather than on the Timer thread. Each call
     * starts a new Timer, which ends once its task has run.
     */
    public void setZero(){
		String  cs = "0001";
		byte g_cEnd = (byte)-1;
		
		
		byte[] szMessage = new byte[5];

    	char[] tmpArray;
    	tmpArray = cs.toCharArray();
    	
		szMessage[4] = g_cEnd;
		szMessage[3] = (byte)(tmpArray[3] - 48);
		szMessage[2] = (byte)(tmpArray[2] - 48);
		szMessage[1]= (byte)(tmpArray[1] - 48);
		szMessage[0] = (byte)(tmpArray[0] - 48);;
	

		
		mTransferService.write(szMessage);
		// new Handler() binds to the calling thread's Looper, so setZero must be called on a
		// thread that has one.
		final Handler handler = new Handler();
		final Timer t = new Timer();
		t.schedule(new TimerTask() {
		   public void run() {
		      // Cancelling inside the task ends the Timer's thread after its single run.
		      t.cancel();
		      handler.post(new Runnable() {

				@Override
				public void run() {
					String  cs = "0048";
					byte g_cEnd = (byte)-1;
			    	
			    	byte[] szMessage = new byte[5];

			    	char[] tmpArray;
			    	tmpArray = cs.toCharArray();
			    	
		    	
					szMessage[4] = g_cEnd;
					szMessage[3] = (byte)(tmpArray[3] - 48);
					szMessage[2] = (byte)(tmpArray[2] - 48);
					szMessage[1]= (byte)(tmpArray[1] - 48);
					szMessage[0] = (byte)(tmpArray[0] - 48);
					
					mTransferService.write(szMessage);
				}
	         });
		   }
		}, 3000);
	}
    
    /**
     * Kayak, power grinder, rower, swim and canoe types get the single command 0023. The oar type
     * gets 0072 with payload 0, 3, 0, 25, which makes a 9-byte frame. Any other type sends
     * nothing.
     */
    public void sendCoeffMessage(){
    	
    	// deviceType is static and set by setDeviceType. Its default 0 matches no branch, so
    	// nothing is sent before a type is set.
    	if (deviceType == DEVICE_TYPE_KAYAK
    			|| deviceType == DEVICE_TYPE_POWERGRINDER
				|| deviceType == DEVICE_TYPE_ROWER
				|| deviceType == DEVICE_TYPE_SWIM 
				|| deviceType == DEVICE_TYPE_CANOE) {
    		
    		String  cs = "0023";					
    		
    		byte g_cEnd = (byte)-1;
			
			
			byte[] szMessage = new byte[5];

	    	char[] tmpArray;
	    	tmpArray = cs.toCharArray();
	    	
    	
			szMessage[4] = g_cEnd;
			szMessage[3] = (byte)(tmpArray[3] - 48);
			szMessage[2] = (byte)(tmpArray[2] - 48);
			szMessage[1]= (byte)(tmpArray[1] - 48);
			szMessage[0] = (byte)(tmpArray[0] - 48);;
		

			
			mTransferService.write(szMessage);
			
		}else if (deviceType == DEVICE_TYPE_OAR){
			
			int nCoefsInx = 0;
	    	byte[] szCoefs = new byte[4];
	    	
	    	
			byte nParam;
			
			szCoefs[nCoefsInx] = 0; nCoefsInx++;
			szCoefs[nCoefsInx] = 3; nCoefsInx++;
			
			nParam = 0;
			szCoefs[nCoefsInx] = (byte)(nParam & 0xFF); nCoefsInx++;
			nParam = 25;
			szCoefs[nCoefsInx] = (byte)((nParam) & 0xFF); nCoefsInx++;
			
			/*Send message*/
		    String  cs = "0072";		
				
			byte g_cEnd = (byte)-1;
						
			byte[] szMessage = new byte[nCoefsInx + 5];
			
		    char[] tmpArray;
		    tmpArray = cs.toCharArray();
			    	
				szMessage[4 + nCoefsInx] = g_cEnd;
				szMessage[3] = (byte)(tmpArray[3] - 48);
				szMessage[2] = (byte)(tmpArray[2] - 48);
				szMessage[1]= (byte)(tmpArray[1] - 48);
				szMessage[0] = (byte)(tmpArray[0] - 48);
				for(int i = 0; i < nCoefsInx; i++){
					szMessage[i + 4] = szCoefs[i];
				}
			
			mTransferService.write(szMessage);
    		
    	}
    }
    
    public Long getPowerPerRevolution() {
		return this.powerPerRevolution;
	}

	/**
	 * The workout trend is recomputed on every sample. Example: a target of 200 gives bounds 190
	 * and 210, so 205 gives 0, 215 gives 1 and 180 gives 2. Exactly 190 or 210 falls through to
	 * -1.
	 */
	public void setPowerPerRevolution(long ppr) {

		this.powerPerRevolution = ppr;
		
		if(this.powerRequested == -1){
			this.workoutTrend = -1;
		}else if(this.powerPerRevolution > this.powerRequestedThresholdLow && this.powerPerRevolution < this.powerRequestedThresholdHigh){
			this.workoutTrend = 0;
		}else if(this.powerPerRevolution > this.powerRequestedThresholdHigh){
			this.workoutTrend = 1;
		}else if(this.powerPerRevolution < this.powerRequestedThresholdLow){
			this.workoutTrend = 2;
		}else{
			this.workoutTrend = -1;
		}
	}
	
	public Long getPowerAverage() {
		return this.powerAverage;
	}

	public void setPowerAverage(long pa) {

		this.powerAverage = pa;
	}
	
	/**
	 * A target of -1 leaves the bounds unchanged. A target of 0 or below sets both bounds to 0.
	 * Otherwise the margin is 5 percent, truncated: 150 gives 7, so the bounds are 143 and 157.
	 */
	public void setPowerRequested(long power) {

		this.powerRequested = power;
		if(this.powerRequested != -1){
			if(this.powerRequested <= 0){
				this.powerRequestedThresholdLow = 0;
				this.powerRequestedThresholdHigh = 0;
			}else{
				long powerRequestedMargin = (long) (this.powerRequested * 0.05);
				this.powerRequestedThresholdLow = power - powerRequestedMargin;
				this.powerRequestedThresholdHigh = power + powerRequestedMargin;
			}
		}
	}
	
	public int getWorkoutTrend() {
		return this.workoutTrend;
	}

	public long getForcePerRevolutionA() {
		return this.forcePerRevolutionA;
	}

	public void setForcePerRevolutionA(long val) {
		this.forcePerRevolutionA = val;
	}
	
	public long getForcePerRevolutionB() {
		return this.forcePerRevolutionB;
	}

	public void setForcePerRevolutionB(long val) {
		this.forcePerRevolutionB = val;
	}
	
	public long getForceAverageA() {
		return this.forceAverageA;
	}

	public void setForceAverageA(long val) {
		this.forceAverageA = val;
	}
	
	public long getForceAverageB() {
		return this.forceAverageB;
	}

	public void setForceAverageB(long val) {
		this.forceAverageB = val;
	}

	public Integer getHbr() {
		return this.hbr;
	}

	public void setHbr(int hbr) {
		this.hbr = hbr;
	}

	public Integer getCadence() {
		return this.cadence;
	}

	public void setCadence(int cadence) {
		this.cadence = cadence;
	}

	public double getDistance() {
		// distance is kept in kilometres. With unit "m" the multiplier is 1000, so 0.75 km reads
		// as 750.
		return this.distance_multiplier * distance;
	}

	public double getVelocity() {
		// In pace mode this returns seconds per 500 m; with unit "m", 4 m/s gives 500/4 = 125. A
		// speed of 0 returns 0 instead of dividing.
		if (paceVisible()) {
			return velocity != 0 ? 500 / (this.speed_multiplier * velocity) : 0;
		} else {
			return this.speed_multiplier * velocity;
		}
	}

	/**
	 * Resets distance and velocity values on workout start
	 */
	public void startSession() {
		// firstLocation makes the next GPS fix a new start point instead of adding the distance
		// from the previous session's last point.
		distance = 0;
		velocity = 0;
		firstLocation = true;
		
	}

	private double accuracy_threshold;

	/**
	 * Radius of the paddle. Provided on menu form
	 */
	private double paddle_length;
	private String logFilePath;

	public double getRadius() {
		return this.paddle_length;
	}

	public String getSpeedUnit() {
		return this.speed_unit;
	}

	/**
	 * Length and force margins
	 */

	private final int lengthMargin = 3;
	private final int forceMargin = 20;

	public double getForceMargin() {
		return forceMargin;
	}

	/* UI TOGGLES */
	/**
	 * Returns true if the polar graph selector in menu is on
	 */
	private boolean polarGraph;

	public boolean drawPolar() {
		return polarGraph;
	}

	public double getLengthMargin() {
		return lengthMargin;
	}

	public Integer getBalanceLeft() {
		return balanceLeft;
	}

	public Integer getBalanceRight() {
		return balanceRight;
	}

	public void setBalanceLeft(int bl) {
		balanceLeft = bl;
	}

	public void setBalanceRight(int br) {
		balanceRight = br;
	}

	/**
	 * List of force samples
	 */
	public ArrayList<Double> forceSamplesListTemp = null;

	/**
	 * Copies the list, so later changes to the caller's list do not reach it. getForcesList
	 * returns the stored list itself.
	 */
	public void setForcesList(ArrayList<Double> list) {
		this.forceSamplesListTemp = new ArrayList<Double>(list);
	}

	public ArrayList<Double> getForcesList() {
		return this.forceSamplesListTemp;
	}
	
	public boolean doCorrection() {
		return doCorrection;
	}

	public double forceOffset;
	public double plat, plon;
	
	private boolean doCorrection;
	
	private static double kFAa;
	private static double kFAb;
	private static double kFAc;
	private static double kFBa;
	private static double kFBb;
	private static double kFBc;
	
	private static double oFA;
	private static double oFB;
	
	private static double kLA;
	private static double kLB;

	/**
	 * Reloads every cached setting from preferences. An empty string falls back to the literal
	 * after "?". A non-numeric string makes Double.valueOf throw NumberFormatException.
	 */
	public void initSettings() {
		kFAa = prefs.getString("forceCoeffAa", "1").isEmpty() ? 1 : Double
				.valueOf(prefs.getString("forceCoeffAa", "1")).doubleValue();
		kFAb = prefs.getString("forceCoeffAb", "1").isEmpty() ? 1 : Double
				.valueOf(prefs.getString("forceCoeffAb", "1")).doubleValue();
		kFAc = prefs.getString("forceCoeffAc", "1").isEmpty() ? 1 : Double
				.valueOf(prefs.getString("forceCoeffAc", "1")).doubleValue();
		kFBa = prefs.getString("forceCoeffBa", "1").isEmpty() ? 1 : Double
				.valueOf(prefs.getString("forceCoeffBa", "1")).doubleValue();
		kFBb = prefs.getString("forceCoeffBb", "1").isEmpty() ? 1 : Double
				.valueOf(prefs.getString("forceCoeffBb", "1")).doubleValue();
		kFBc = prefs.getString("forceCoeffBc", "1").isEmpty() ? 1 : Double
				.valueOf(prefs.getString("forceCoeffBc", "1")).doubleValue();
		
		oFA = prefs.getString("forceOffsetA", "0").isEmpty() ? 0 : Double
				.valueOf(prefs.getString("forceOffsetA", "0")).doubleValue();
		oFB = prefs.getString("forceOffsetB", "0").isEmpty() ? 0 : Double
				.valueOf(prefs.getString("forceOffsetB", "0")).doubleValue();
		
		kLA = prefs.getString("lengthCoeffA", "1").isEmpty() ? 1 : Double
				.valueOf(prefs.getString("lengthCoeffA", "1")).doubleValue();
		kLB = prefs.getString("lengthCoeffB", "1").isEmpty() ? 1 : Double
				.valueOf(prefs.getString("lengthCoeffB", "1")).doubleValue();
		
		// An empty value gives 1 here, while getForceOffset gives 0 for the same stored value.
		this.forceOffset = prefs.getString("forceOffset", "0").isEmpty() ? 1
				: Double.valueOf(prefs.getString("forceOffset", "0"))
						.doubleValue();

		this.accuracy_threshold = prefs.getString("accuracy_threshold", "10")
				.isEmpty() ? 1 : Double.valueOf(
				prefs.getString("accuracy_threshold", "10")).doubleValue();

		this.paddle_length = prefs.getString("radius", "0.25").isEmpty() ? 1
				: Double.valueOf(prefs.getString("radius", "0.25"))
						.doubleValue();

		this.logFilePath = prefs.getString("log_file_path", Environment
				.getExternalStorageDirectory().getPath());
		
		this.deviceAddress = prefs.getString("device_address", "null");
		this.deviceName = prefs.getString("device_name", "--");
		
		this.doCorrection = prefs.getBoolean("doCorection", false);
		this.polarGraph = prefs.getBoolean("polarGraph", false);
		this.boatType = prefs.getString("boat_type", "skull");
		// Any boat type other than "sweep" or "skull" leaves boat_multiplier at its previous
		// value, which is 2 on first load.
		if (boatType.equals("sweep")) {
			this.boat_multiplier = 1;
		}
		if (boatType.equals("skull")) {
			this.boat_multiplier = 2;
		}
		// Reset to 1 on every load, whatever the earlier value was.
		this.boat_side = 1;
		this.speed_unit = prefs.getString("speed_unit", "m");
		this.serverIP = prefs.getString("serverIP", "null");
		this.username = prefs.getString("userName", telephonyManager.getDeviceId());
		
		// Only "m" and "km" set the multipliers used by getDistance and getVelocity.
		if (this.speed_unit.equals("m")) {
			this.speed_multiplier = 1;
			this.distance_multiplier = 1000;
		}
		if (this.speed_unit.equals("km")) {
			this.distance_multiplier = 1;
			this.speed_multiplier = 3.6;
		}
		
		// onCreate runs this while deviceType is still 0, so this override takes effect only on a
		// later call made after setDeviceType.
		if(deviceType == DEVICE_TYPE_OAR){
			kFAc = this.boat_multiplier;
			kFBc = this.boat_side;
			oFB = this.paddle_length;
		}
		
		user = prefs.getString("user", "John Smith");
	
	}

	public double getkFAa() {
		return kFAa;
	}

	public double getkFAb() {
		return kFAb;
	}

	public double getkFAc() {
		return kFAc;
	}

	public double getkFBa() {
		return kFBa;
	}

	public double getkFBb() {
		return kFBb;
	}

	public double getkFBc() {
		return kFBc;
	}

	public double getOFA() {
		return oFA;
	}

	public double getOFB() {
		return oFB;
	}

	public double getKLA() {
		return kLA;
	}

	public double getKLB() {
		return kLB;
	}

	/**
	 * Reads the preference on every call, so it reflects setForceOffset at once, unlike the
	 * forceOffset field.
	 */
	public double getForceOffset() {
		// stored as a string by setForceOffset
		String value = prefs.getString("forceOffset", "0");
		return value.isEmpty() ? 0 : Double.valueOf(value).doubleValue();
	}

	public String getUserSetting() {
		return prefs.getString("user", "John Smith");
	}

	/**
	 * Like the setters below, this only writes the preference; the static field that getkFAa
	 * returns changes when initSettings runs again.
	 */
	public void setkFAa(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("forceCoeffAa", "" + k);
		editor.commit();
	}

	public void setkFAb(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("forceCoeffAb", "" + k);
		editor.commit();
	}

	public void setkFAc(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("forceCoeffAc", "" + k);
		editor.commit();
	}

	public void setkFBa(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("forceCoeffBa", "" + k);
		editor.commit();
	}

	public void setkFBb(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("forceCoeffBb", "" + k);
		editor.commit();
	}

	public void setkFBc(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("forceCoeffBc", "" + k);
		editor.commit();
	}

	public void setOFA(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("forceOffsetA", "" + k);
		editor.commit();
	}
	
	public void setOFB(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("forceOffsetB", "" + k);
		editor.commit();
	}

	public void setKLA(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lengthCoeffA", "" + k);
		editor.commit();
	}
	
	public void setKLB(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lengthCoeffB", "" + k);
		editor.commit();
	}

	public void setLogFilePath(String path) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("log_file_path", path);
		editor.commit();
	}

	public void setForceOffset(double k) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("forceOffset", "" + k);
		editor.commit();
	}
	
	public String getLogFilePath() {
		return this.logFilePath;
	}

	public short getBoatMultiplier() {
		return this.boat_multiplier;
	}

	private String boatType;
	private String speed_unit;

	private double speed_multiplier;
	private double distance_multiplier;

	/**
	 * MAC address of the currently connected BT device.
	 */
	private String deviceAddress = "null";

	/**
	 * Name of the currently connected BT device.
	 */
	private String deviceName = "--";

	/**
	 * start reads this preference back into deviceAddress, and initSettings does as well. Until
	 * one of them runs, getDeviceAddress returns the old value.
	 */
	public void setDeviceAddress(String address) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("device_address", address);
		editor.commit();
	}

	public String getDeviceAddress() {

		return deviceAddress;
	}
	
	public void setDeviceName(String name) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("device_name", name);
		editor.commit();
	}

	public String getDeviceName() {

		return deviceName;
	}

	public boolean iconViewVisible() {
		return prefs.getBoolean("iconBar", true);
	}

	public boolean chronoViewVisible() {
		return prefs.getBoolean("chronoBar", true);
	}

	public boolean balanceViewVisible() {
		return prefs.getBoolean("liveGraphBottomBar", true);
	}

	public boolean powerForceViewVisible() {
		return prefs.getBoolean("liveGraphTopBar", false);
	}

	/**
	 * Switches getVelocity between speed and pace per 500 m.
	 */
	public boolean paceVisible() {
		return prefs.getBoolean("displayPace", false);
	}

	public boolean logSession() {
		return prefs.getBoolean("logSession", false);
	}
	
	public boolean logToServer() {
		return prefs.getBoolean("logToServer", false);
	}

	/* Type of the connected device */
	private static short deviceType;
	private String serverIP;
	private String username;
	/**
	 * Returns the device type
	 */
	public short getDeviceType() {
		return deviceType;
	}

	public String getServerIP() {
		return this.serverIP;
	}
	
	public String getUsername() {
		return this.username;
	}

	/**
	 * Stores the type statically and tells the caller handler at once through setDevice.
	 */
	public void setDeviceType(short dType) {
		deviceType = dType;
		setDevice();
	}
	
	private String user;

	/**
	 * Posts MESSAGE_DEVICE_INIT with the type under "deviceType"; callerHandler must already be
	 * set.
	 */
	public void setDevice(){
		Message msg_d = callerHandler.obtainMessage(MESSAGE_DEVICE_INIT);
		Bundle bundle = new Bundle();
		bundle.putShort("deviceType", deviceType);
		msg_d.setData(bundle);
		callerHandler.sendMessage(msg_d);
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		Log.e("AppContext", "LOKACIJA PROMENJENA");
		// Fixes that report an accuracy of 0 are ignored completely, including their speed.
		if (loc.getAccuracy() != 0) {

			velocity = loc.getSpeed();
			double clat = loc.getLatitude();
			double clon = loc.getLongitude();
			// The first fix after startSession, or the first fix ever, only records the start
			// point.
			if (firstLocation) {
				setStartLocation(clat, clon);
			} else {
				if (clat != plat || clon != plon) {
					// A previous point with latitude or longitude exactly 0 is treated as unset,
					// so no distance is added from it.
					if (plat != 0 && plon != 0) {
						distance += calcDistance(plat, plon, clat, clon);
					}
					plat = clat;
					plon = clon;
				}
			}
			// Sent for every accepted fix, even one that did not move, so the UI can read velocity
			// and distance.
			Message msg_read = callerHandler.obtainMessage(READ_LOC);
			callerHandler.sendMessage(msg_read);
		}
	}

	/**
	 * Great-circle distance by the spherical law of cosines, in kilometres. Example: 0.001 degrees
	 * of latitude on one meridian is about 1.745e-5 rad times 6371, roughly 0.111 km.
	 */
	public double calcDistance(double lat1, double lon1, double lat2, double lon2) {
		double Radius = 6371; // kilometer
		double latA = Math.toRadians(lat1);
		double lonA = Math.toRadians(lon1);
		double latB = Math.toRadians(lat2);
		double lonB = Math.toRadians(lon2);
		double cosAng = (Math.cos(latA) * Math.cos(latB) * Math.cos(lonB - lonA))
				+ (Math.sin(latA) * Math.sin(latB));
		double ang = Math.acos(cosAng);
		return ang * Radius;
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	/**
	 * Location variables
	 */
	private boolean firstLocation = true;

	/**
	 * Stores the start point and ends first-fix mode, so later fixes measure from here.
	 */
	private void setStartLocation(double lat, double lon) {
		plat = lat;
		plon = lon;
		firstLocation = false;
	}

	public short boat_side = 1;

	/**
	 * Package-private flag that is only ever set to true in this class, by onSetZeroclicked.
	 */
	boolean waitForOffset = false;

	public void setWaitForOffset() {
		waitForOffset = true;
	}
	
	/**
	 * Timeline from the call: 0092 at 0 ms, setZero's 0001 at about 500 ms, the flag at about 1000
	 * ms, 0091 at about 3000 ms, and setZero's delayed 0048 at about 3500 ms. CountDownTimer needs
	 * a Looper on the calling thread. Unlike initCalibration, this does not touch calibration mode
	 * or calibrationInProgress.
	 */
	public void onSetZeroclicked() {
		startCalibration();
		
		new CountDownTimer(500, 500) {

			@Override
			public void onTick(long millisUntilFinished) {
				

			}

			@Override
			public void onFinish() {
				setZero();

			}
		}.start();
		
		new CountDownTimer(1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				

			}

			@Override
			public void onFinish() {
				setWaitForOffset();

			}
		}.start();
		
		new CountDownTimer(3000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				

			}

			@Override
			public void onFinish() {
				stopCalibration();

			}
		}.start();
	}

	/**
	 * Both session calls go straight to the transfer service and need it to exist.
	 */
	public void startSave() {
		
		mTransferService.resetSession();
		
	}

	public void stopSave() {
		mTransferService.endSession();
		
	}

	private static final String TAG = "AppContext";

	/* DEBUG flag */
	private static final boolean D = true;

}
