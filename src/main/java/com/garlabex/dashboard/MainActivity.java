/*
 * Main screen of a Bluetooth sensor dashboard. It checks for Bluetooth, asks the user to turn it
 * on if needed, starts the WebaContext application object, and shows three swipeable fragment
 * pages (power, live graph, force) above a chronometer and cadence bar. WebaContext posts to
 * mHandler, which reacts to connection changes, per-period data and single samples. It redraws the
 * visible page, sets the bar colors and updates the connect menu item through connectionState. The
 * menu connects through a device list, opens settings, or opens a file browser whose result starts
 * a workout: a text file queued line by line in workoutItemsList, where each line runs a
 * MyCountDownTimer whose finish starts the next. A record button toggles the logSession preference
 * and WebaContext saving, and a shared SoundPool plays a ding at each interval.
 */
package com.garlabex.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlabex.app_settings.SettingsActivity;
import com.garlabex.http.SendProgress;
import com.garlabex.webascience.FragmentHolder;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MainActivity extends FragmentActivity{
	

	private static final int REFRESH_CODE = 502;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; each must
	 * stay distinct for results to reach the right case.
	 */
	private static final int REQUEST_START_FILES_BROWSER = 601;
	private static final int REQUEST_CONNECT_DEVICE = 204;
	private static final int REQUEST_ENABLE_BT = 202;
	private static final String TAG = "MainActivity";
	private static final boolean D = true;


	/**
	 * CONNECTED is a message what value handled in mHandler; the STATE_ values are stored in
	 * connectionState and chosen between in updateConnectButonLayout.
	 */
	public static final int CONNECTED = 201;
	public static final int READ = 203;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

    /**
     * Seconds added to each interval during which the instruction text stays on screen before the
     * countdown replaces it; MyCountDownTimer.onTick subtracts it back out.
     */
    private static final int SECONDS_TO_HOLD_WORKOUT_TITLE = 3;
    private Button recordButton;

	/**
	 * Index of the shown page (0 power, 1 live graph, 2 force), and only that page is redrawn on
	 * each data message. It is static, so onCreate resets it to 1 to match the pager's starting
	 * page.
	 */
	private static int curPosition;
	public int connectionState = STATE_DISCONNECTED;

	/**
	 * Last direction flag taken from a READ_PERIOD message, passed on to the live graph page.
	 */
	private boolean direction;
	private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * One pool per process, shared by initSounds and playDing; dingSoundId is the id that load
     * returned for the ding sample.
     */
    private static SoundPool soundPool = null;
    public static int dingSoundId;
	/**
	 * Display density read in onCreate, used to turn dp heights into pixels.
	 */
	private float scale = 0;
	/**
	 * True when Bluetooth was already on at start; exitApp turns the adapter off only when this is
	 * false, so the adapter is left as the user had it.
	 */
	private boolean btSavedState = false;
	private boolean scale_graph = false;
	private long prevBackTime = 0;
	WebaContext appContext;
	private ViewPager mViewPager;
	private MyFragmentPagerAdapter mMyFragmentPagerAdapter;
	UnderlinePageIndicator mIndicator;
	TextView cadenceView = null;
	SendProgress sp;
	private MenuItem refreshItem;
	Animation rotation;
	View upMargin;
	
	private TextView workoutStatusDisplay = null;

	private RelativeLayout workoutLayout = null;

    private CountDownTimer workoutCountDownTimer;

    /**
     * Workout lines still to run, taken from the front one per interval by
     * startNextWorkoutInterval.
     */
    ArrayList<String> workoutItemsList = null;

    /**
     * Length of the running interval in seconds, title hold included; onTick reads it to decide
     * when to switch to the countdown.
     */
    int currentWorkoutIntervalDuration = 0;
	int currentWorkoutPaceValue = 0;

    private ImageView increasePowerIndicator = null;
    private ImageView powerStableIndicator = null;
    private ImageView decreasePowerIndicator = null;


    Chronometer chronoView = null;
    RelativeLayout iconBar = null;
    RelativeLayout chronoBar = null;
	
	@Override
    public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    // Asks for a 32-bit RGBA surface for the window once it is attached.
	    window.setFormat(PixelFormat.RGBA_8888);

	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager opens on page 1, so the static position is set to match before any message
        // arrives.
        curPosition = 1;
        direction = true;
        appContext = (WebaContext) getApplicationContext();
        // From here on WebaContext posts its connection and data messages to mHandler.
        appContext.setHandler(mHandler);
        scale = appContext.getResources().getDisplayMetrics().density;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // Get local Bluetooth adapter   
        if (mBluetoothAdapter == null) { // If the adapter is null, then Bluetooth is not supported
        	Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // With no adapter the activity ends before any view is set up; the return keeps the
            // rest of onCreate from running against views that were never found.
            finish();
            return;
        } else {
        	sp = new SendProgress(getApplicationContext());
            setContentView(R.layout.activity_main); 
            chronoBar = (RelativeLayout) findViewById(R.id.chronoBar);
            upMargin = findViewById(R.id.upMargin);
            
            cadenceView = (TextView) findViewById(R.id.cadenceView);
            mViewPager = (ViewPager) findViewById(R.id.viewpager);
            chronoView = (Chronometer) findViewById(R.id.chronometerView);
            // The chronometer shows zero until SESSION_START resets its base and starts it; gray
            // text marks the disconnected state until updateFragments sees a connection.
            chronoView.setBase(SystemClock.elapsedRealtime());
            chronoView.setTextColor(Color.GRAY);
            cadenceView.setTextColor(Color.GRAY);
            // Must run before setAdapter, since it builds mMyFragmentPagerAdapter.
            initialisePaging();
            // With three pages a limit of two keeps every page alive from any position, so the
            // fragment instances that mHandler casts and calls stay attached.
            mViewPager.setOffscreenPageLimit(2);
            mViewPager.setAdapter(mMyFragmentPagerAdapter);
            mViewPager.setCurrentItem(1);
            mIndicator = (UnderlinePageIndicator)findViewById(R.id.indicator);
            mIndicator.setViewPager(mViewPager);
            mIndicator.setCurrentItem(1);
		    // Registered on the indicator after setViewPager has bound it to the pager. Each page
		    // change redraws the new page at once instead of waiting for the next data message.
		    // The casts rely on the page order set in initialisePaging.
		    mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						
						@Override
						public void onPageSelected(int position) {
							curPosition = position;
							switch (position) {
						      		case 0:
						      			((PowerFragment) mMyFragmentPagerAdapter.getItem(position)).updateFragmentView();
						      			break;
						      		case 1:
						      			((LiveGraphFragment) mMyFragmentPagerAdapter.getItem(position)).updateFragmentView(direction);
						      			break;
						      		case 2:
						      			((ForceFragment) mMyFragmentPagerAdapter.getItem(position)).updateFragmentView(direction);
						      			break;
						      		default:
						      			break;
						      	}
							
						}
						
						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
						}
						
						
						@Override
						public void onPageScrollStateChanged(int state) {
						}
					});

			// If Bluetooth is off, the user is asked to enable it and appContext.start waits for
			// the answer in onActivityResult; otherwise it starts now.
			if (!mBluetoothAdapter.isEnabled()) {
				btSavedState = false;
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				btSavedState = true;
				appContext.start();
			}

            if (appContext.isTablet()){
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)chronoBar.getLayoutParams();
                // Converts dp to pixels, rounding to nearest: 135 dp at density 1.5 gives 202.5 +
                // 0.5 = 203 pixels after the cast.
                params.height = (int) (135 * scale + 0.5f);
                chronoBar.setLayoutParams(params);
                chronoView.setTextSize(90);
                cadenceView.setTextSize(90);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)chronoBar.getLayoutParams();
                params.height = (int) (60 * scale + 0.5f);
                chronoBar.setLayoutParams(params);
                chronoView.setTextSize(40);
                cadenceView.setTextSize(40);
            }

			workoutStatusDisplay =  (TextView) findViewById(R.id.workout_status_display);

            workoutLayout = (RelativeLayout) findViewById(R.id.workout_layout);

            workoutItemsList = new ArrayList<String>();

            increasePowerIndicator = (ImageView) findViewById(R.id.increasePowerIndicator);
            powerStableIndicator = (ImageView) findViewById(R.id.powerStableIndicator);
            decreasePowerIndicator =(ImageView) findViewById(R.id.decreasePowerIndicator);

            recordButton = (Button) findViewById(R.id.recordButton);
            // The logSession preference is the recording flag. A press flips it, runs the
            // background transition over 1000 ms in the matching direction, and starts or stops
            // saving in WebaContext. The drawable is set again before each cast so getBackground
            // returns the transition drawable.
            recordButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if ( v == recordButton) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                        if ( prefs != null) {
                            boolean recordActive = prefs.getBoolean("logSession", false);

                            if (recordActive)
                            {
                                prefs.edit().putBoolean("logSession", false).apply();
                                recordButton.setBackgroundResource(R.drawable.record_stop_transition);
                                TransitionDrawable transition = (TransitionDrawable) recordButton.getBackground();
                                transition.reverseTransition(1000);
                                recordButton.setText("Enable rec");
                                appContext.stopSave();
                            }
                            else
                            {
                                prefs.edit().putBoolean("logSession", true).apply();
                                recordButton.setBackgroundResource(R.drawable.record_stop_transition);
                                TransitionDrawable transition = (TransitionDrawable) recordButton.getBackground();
                                transition.startTransition(1000);
                                recordButton.setText("Disable rec");
                                appContext.startSave();

                            }
                        }
                    }
                }
            });

            // Recording is offered only while connected; mHandler shows the button on CONNECTED
            // and hides it when the connection is lost.
            if (!appContext.isConnected()) {
                recordButton.setVisibility(View.INVISIBLE);
            }

            // Puts the button into the stored state with no visible animation. A 1 ms forward
            // transition shows the second layer, while starting and then reversing it returns to
            // the first.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            if ( prefs != null) {
                boolean recordActive = prefs.getBoolean("logSession", false);
                recordButton.setBackgroundResource(R.drawable.record_stop_transition);
                if (recordActive)
                {
                    TransitionDrawable transition = (TransitionDrawable) recordButton.getBackground();
                    transition.startTransition(1);
                    recordButton.setText("Disable rec");
                }
                else
                {
                    TransitionDrawable transition = (TransitionDrawable) recordButton.getBackground();
                    transition.startTransition(1);
                    transition.reverseTransition(1);
                    recordButton.setText("Enable rec");
                }
            }

            // Init sound
            initSounds(appContext);

        }
    }
    
	@Override
    public synchronized void onResume() {
        super.onResume();
        
        // Settings are reloaded first because they may have changed in SettingsActivity, and
        // chronoViewVisible depends on them.
        appContext.initSettings();
        if (appContext.chronoViewVisible()) {
        	chronoBar.setVisibility(View.VISIBLE);
        } else {
        	chronoBar.setVisibility(View.GONE);
        }
        // Live values are zeroed so readings from before the pause are not shown; updateFragments
        // at the end redraws with these zeroed values.
        appContext.setBalanceLeft(0);
        appContext.setBalanceRight(0);
        appContext.setForceAverageA(0);
        appContext.setForceAverageB(0);
        appContext.setCadence(0);
        appContext.setForcePerRevolutionA(0);
        appContext.setForcePerRevolutionB(0);
        appContext.setPowerAverage(0);
        appContext.setPowerPerRevolution(0);
        appContext.setHbr(0);

        // Same record-button setup as in onCreate, with the state taken from
        // appContext.logSession.
        if (appContext.logSession()) {
            recordButton.setBackgroundResource(R.drawable.record_stop_transition);
            TransitionDrawable transition = (TransitionDrawable) recordButton.getBackground();
            transition.startTransition(1);
            recordButton.setText("Disable rec");
        }
        else
        {
            recordButton.setBackgroundResource(R.drawable.record_stop_transition);
            TransitionDrawable transition = (TransitionDrawable) recordButton.getBackground();
            transition.startTransition(1);
            transition.reverseTransition(1);
            recordButton.setText("Enable rec");
        }
        // validRevolution true forces a redraw; here the force page gets direction true while the
        // live graph page uses the field.
        updateFragments(true, true);
    }
	
	@Override
	public void onBackPressed() {
		appContext = (WebaContext) getApplicationContext();
		// Two presses within three whole seconds exit without a dialog. Times are seconds since
		// the epoch: with prevBackTime 1000, a press at 1002 gives 2 < 3 and exits, while one at
		// 1003 shows the toast again and restarts the window. The first press always shows the
		// toast because prevBackTime starts at 0.
		if ((System.currentTimeMillis()/1000) - prevBackTime < 3) {
			exitApp(false);
		} else {
			Toast.makeText(appContext, "Press Back Button againt to quit application.", Toast.LENGTH_SHORT).show();
			prevBackTime = System.currentTimeMillis()/1000;
		}
	}
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshed here because exitApp may have set the field to null.
		appContext = (WebaContext) getApplicationContext();
        switch (requestCode) {

	    	// Declining Bluetooth ends the app without the confirm dialog.
	    	case REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) {
	            	appContext.start();
	            } else {
	                // User did not enable Bluetooth or an error occurred
	                Toast.makeText(appContext, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	                exitApp(false);
	            }
	            
	            break;
	            
	    	case REQUEST_CONNECT_DEVICE:
	            // When DeviceListActivity returns with a device to connect
	        	if (resultCode == Activity.RESULT_OK) {
	        		// The chosen address is stored and a connection to that device starts, with
	        		// mHandler receiving its progress messages.
	        		String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	        		appContext.setDeviceAddress(address);
	        		appContext.startSpecific(address, mHandler);
	        	}
	        	break;

            case REQUEST_START_FILES_BROWSER:
                // Start workout
                if ((resultCode == Activity.RESULT_OK) && (data.hasExtra("command")))
                {
                    if (data.getExtras().getString("command").compareTo("start_workout")==0)
                    {
                        String dir = data.getExtras().getString("dir");
                        String fileName = data.getExtras().getString("file_name");

                        startWorkout(dir,fileName);
                    }
                }
                break;
	    }
	}
	
	/**
	 * With confirm the same shutdown runs from the dialog's Yes button. The order is: stop the
	 * workout timer, stop WebaContext, turn Bluetooth off only if it was off at start, then
	 * finish.
	 */
	private void exitApp(boolean confirm) {
		if (confirm) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to exit WebaScience?")
			       .setCancelable(false)
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			        	   stopWorkout();
			        	   appContext.stop();
			       			if (!btSavedState) {
			       				mBluetoothAdapter.disable();
			       			}
			       			// appContext is cleared after stop, and the workout timer was cancelled above,
			       			// so nothing here uses it once finish is called.
			       			appContext = null;
			       			finish();
			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			                dialog.cancel();
			           }
			       });
			final AlertDialog alert = builder.create();
			alert.show();
		} else {
        	stopWorkout();
        	appContext.stop();
   			if (!btSavedState) {
   				mBluetoothAdapter.disable();
   			}
			appContext = null;
   			finish();
		}
	}

	// Method for updating graphs 
    private  void updateFragments(boolean direction, boolean validRevolution) {
    	// Nothing happens unless validRevolution is true. Otherwise the cadence text, the current
    	// page and the bar colors are refreshed, and connectionState is set from appContext, which
    	// also replaces a connecting state.
    	appContext = (WebaContext) getApplicationContext();
    	if (validRevolution) {
    		cadenceView.setText(appContext.getCadence().toString());
    		switch (curPosition) {
	      		case 0:
	      			((PowerFragment) mMyFragmentPagerAdapter.getItem(curPosition)).updateFragmentView();
	      			break;
	      		case 1:
	      			((LiveGraphFragment) mMyFragmentPagerAdapter.getItem(curPosition)).updateFragmentView(this.direction);
	      			break;
	      		case 2:
	      			((ForceFragment) mMyFragmentPagerAdapter.getItem(curPosition)).updateFragmentView(direction);
	      			break;
	      		default:
	      			break;
	      	}

            if (appContext.isConnected()){
                chronoView.setTextColor(Color.BLACK);
                cadenceView.setTextColor(Color.BLACK);

                connectionState = STATE_CONNECTED;
                updateConnectButonLayout();
            } else {
                chronoView.setTextColor(Color.GRAY);
                cadenceView.setTextColor(Color.GRAY);

                // and no longer connecting
                connectionState = STATE_DISCONNECTED;
                updateConnectButonLayout();
            }

        }
    }
    
    /**
     * Refreshes appContext first so this works even after exitApp cleared the field.
     */
    public boolean isConnected() {
    	appContext = (WebaContext) getApplicationContext();
    	return appContext.isConnected();
    }

    private void updateTrendIcons(int trend)
    {
        Log.i("updateTrendIcons", String.valueOf(trend));

        // Does nothing until onCreate has found all three indicator views.
        if ( (increasePowerIndicator != null) && (powerStableIndicator != null) && (decreasePowerIndicator != null))
        {
            // Trend codes: 0 stable, 1 decrease, 2 increase. Any other value, such as the -1 set
            // between workout intervals, hides all three arrows.
            switch (trend)
            {
                // Decrease power
                case 1:
                    increasePowerIndicator.setVisibility(View.GONE);
                    powerStableIndicator.setVisibility(View.GONE);
                    decreasePowerIndicator.setVisibility(View.VISIBLE);
                    break;

                // Increase power
                case 2:
                    increasePowerIndicator.setVisibility(View.VISIBLE);
                    powerStableIndicator.setVisibility(View.GONE);
                    decreasePowerIndicator.setVisibility(View.GONE);
                    break;

                // Power stable
                case 0:
                    increasePowerIndicator.setVisibility(View.GONE);
                    powerStableIndicator.setVisibility(View.VISIBLE);
                    decreasePowerIndicator.setVisibility(View.GONE);
                    break;

                default:
                    increasePowerIndicator.setVisibility(View.GONE);
                    powerStableIndicator.setVisibility(View.GONE);
                    decreasePowerIndicator.setVisibility(View.GONE);
                    break;
            }
        }
    }




	private void initialisePaging() {
		List<Fragment> fragments = new Vector<Fragment>();
		// This order fixes the page indices (0 power, 1 live graph, 2 force) that onPageSelected,
		// updateFragments and mHandler cast by.
		fragments.add(Fragment.instantiate(this, PowerFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, LiveGraphFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, ForceFragment.class.getName()));
		// After a restart from saved state the pager shows the fragments that the manager restored
		// under its own tags, so those take the place of the new ones.
		for (int i = 0; i < fragments.size(); i++) {
			// This tag format is the one FragmentPagerAdapter gives the fragment at position i of
			// this pager.
			Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
			if (restored != null) fragments.set(i, restored);
		}
		mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(super.getSupportFragmentManager(), fragments);
	}
	
    private void disconnect() {

		// Asks before stopping WebaContext; No only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to disconnect from device?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		        	   appContext.stop();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                dialog.cancel();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
    }


    /**
     * Clears any queued lines, reads every line of path/fileName into workoutItemsList, then
     * starts the first interval. Returns false only when the list is null or the file is missing.
     * Other read errors are printed, and any lines already read are still played. A missing file
     * leaves the list empty, so startNextWorkoutInterval goes straight to stopWorkout.
     */
    private boolean startWorkout(String path, String fileName){

        boolean result = false;

        if ( workoutItemsList != null)
        {
            workoutItemsList.clear();
            result = true;
            String msg = "Start workout: "+path+"/"+fileName;
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();

            try {

                File f = new File( path+"/"+fileName);
                BufferedReader bufferedReader = new BufferedReader(new FileReader(f));
                String line = null;

                while (true)
                {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    workoutItemsList.add(line);
                }

                bufferedReader.close();

            } catch (FileNotFoundException e) {
                result = false;
                Toast.makeText(this, "Workout file not found: "+path+"/"+fileName, Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Runs whatever happened above, on whatever lines were loaded.
            startNextWorkoutInterval();
        }
        return result;
    }

    /**
     * Cancelling the timer means its onFinish will not start another interval; queued lines stay
     * in workoutItemsList. Returns false when no workout timer was ever created.
     */
    private boolean stopWorkout(){

        boolean result = false;
        if ( workoutCountDownTimer == null)
        {
            result = false;
        }
        else
        {
            workoutCountDownTimer.cancel();
            workoutLayout.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    /**
     * Each line is kind and seconds, or kind, seconds and watts, split on single spaces. Two
     * tokens make a rest interval that shows STOP ! when kind is 0. Three tokens make a work
     * interval that shows GO with the watts and sets them as the requested power when kind is 1.
     * For example 1 60 200 sets power 200 and runs a timer of (60 + 3) * 1000 = 63000 ms.
     */
    private boolean startNextWorkoutInterval() {

        boolean result = false;

		// Requested power and trend arrows are cleared before each line, so a rest line or an
		// unparsable one leaves no target.
		appContext.setPowerRequested(-1);

        updateTrendIcons(-1);

        // An empty queue ends the workout: stopWorkout cancels the timer and hides the panel.
        if (workoutItemsList.isEmpty()) {
            stopWorkout();

            result = true;
        } else {

            // The ding plays for every line taken, before parsing, including lines that are then
            // skipped.
            playDing(appContext);

            String line = workoutItemsList.get(0);
            // Taking and removing index 0 makes the list a first-in, first-out queue.
            workoutItemsList.remove(0);

            String lineSplit[] = line.split(" ");

            if (lineSplit.length == 2) {

				appContext.setPowerRequested(-1);

                // Text changes only for kind 0; any other kind keeps the previous interval's text.
                if (lineSplit[0].compareTo("0") == 0) {
                    workoutStatusDisplay.setText("STOP !");
                    workoutStatusDisplay.setTextColor(Color.RED);
                }

                currentWorkoutIntervalDuration = 0;
                try {
                    // If the seconds field is not a number, the duration stays 0, so the timer
                    // finishes at once and the next line is taken.
                    currentWorkoutIntervalDuration = Integer.parseInt(lineSplit[1])+SECONDS_TO_HOLD_WORKOUT_TITLE;
                } catch (NumberFormatException nfe) {
                }

                // A new timer replaces the field; seconds become milliseconds, with one tick per
                // second.
                workoutCountDownTimer = new MyCountDownTimer(currentWorkoutIntervalDuration * 1000, 1000);
                workoutCountDownTimer.start();

                workoutLayout.setVisibility(View.VISIBLE);
                result = true;
            } else {

                if (lineSplit.length == 3) {

                    // Get workout instruction details

                    if (lineSplit[0].compareTo("1") == 0) {
						workoutStatusDisplay.setText("GO " + lineSplit[2] + "W");
                        workoutStatusDisplay.setTextColor(Color.rgb(49, 135, 15));
                    }

                    currentWorkoutIntervalDuration = 0;
                    currentWorkoutPaceValue = 0;
                    try {
                        // Parsing goes in order, so if the seconds parse but the watts do not, the
                        // interval still runs its time with requested power left at -1.
                        currentWorkoutIntervalDuration = Integer.parseInt(lineSplit[1])+SECONDS_TO_HOLD_WORKOUT_TITLE;
                        currentWorkoutPaceValue = Integer.parseInt(lineSplit[2]);

                        appContext.setPowerRequested(currentWorkoutPaceValue);

                    } catch (NumberFormatException nfe) {
                    }

                    workoutCountDownTimer = new MyCountDownTimer(currentWorkoutIntervalDuration * 1000, 1000);
                    workoutCountDownTimer.start();

                    workoutLayout.setVisibility(View.VISIBLE);
                    result = true;

                } else {
                    // Any other token count drops the line and moves on to the next; the inner
                    // result is not used, so this call returns false.
                    startNextWorkoutInterval();
                }
            }
        }
        return result;
    }


	/**
	 * Created on the main thread with the activity, so its messages run there and can touch views
	 * directly. Every message first refreshes appContext, since exitApp may have cleared it.
	 */
	private final Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {

			appContext = (WebaContext) getApplicationContext();
    		switch (msg.what) {
	    		case WebaContext.MESSAGE_TOAST_MAIN: // Toast message
	    			Toast.makeText(appContext, msg.getData().getString("toast_main"), Toast.LENGTH_SHORT).show();
	    			break;
	    		case 2: // Trying to connect
	    			connectionState = STATE_CONNECTING;
	    			Toast.makeText(appContext, "Connecting to " + msg.getData().getString("device_address") + "...", Toast.LENGTH_SHORT).show();
	    			break;
	    		// On connect the current page is redrawn and the record button appears; an OAR
	    		// device that logs to the server also requests a session id.
	    		case CONNECTED:
	    			updateFragments(direction, true);
	    			connectionState = STATE_CONNECTED;
	    			Toast.makeText(appContext, "Connected to " + msg.getData().getString("device_address"), Toast.LENGTH_SHORT).show();

                    recordButton.setVisibility(View.VISIBLE);

	    			if ((appContext.getDeviceType() == WebaContext.DEVICE_TYPE_OAR) && (appContext.logToServer())) {
	    				sp.getSessionId();
	    			}
	    			break;
	    		case 1: // Connection lost
	    			updateFragments(direction, true);
	    			connectionState = STATE_DISCONNECTED;
	                recordButton.setVisibility(View.INVISIBLE);
	                chronoView.stop();
	    			break;
	    		// Per-period data carries the direction and whether the revolution was valid; an
	    		// invalid one skips the redraw in updateFragments. The live graph also gets a
	    		// PowerGrinder-specific update when shown, OAR devices send data to the server
	    		// when logging is on, and the trend arrows follow appContext.
	    		case MessageProcessor.READ_PERIOD: // Graph data
	        		direction = msg.getData().getBoolean("direction");
	        		boolean validRevolution = msg.getData().getBoolean("valid_revolution"); 
	    			updateFragments(direction, validRevolution);

	    			if (curPosition == 1) {
	    				if (appContext.getDeviceType() == WebaContext.DEVICE_TYPE_POWERGRINDER) {
	    					((LiveGraphFragment) mMyFragmentPagerAdapter.getItem(curPosition)).updateLiveGraphPG(direction, validRevolution);
	    				}
	    			}
	    			
	    			if (appContext.getDeviceType() == WebaContext.DEVICE_TYPE_OAR) {
	    				if (appContext.logToServer()) {
	    					sp.sendDataToServer();
	    				}
	    			}

                    updateTrendIcons(appContext.getWorkoutTrend());

                    break;
	    		// Single samples go to the live graph only while it is the shown page; an OAR
	    		// sample has one side, so -1 stands in the right-side force and length slots.
	    		case MessageProcessor.READ_SAMPLE_OAR: // Single graph sample
					if (curPosition == 1)
					{
						((LiveGraphFragment) mMyFragmentPagerAdapter.getItem(curPosition)).updateLiveGraphSample(msg.getData().getDouble("forceLeft"), -1, msg.getData().getDouble("lengthLeft"), -1, msg.getData().getBoolean("periodLeft"), msg.getData().getBoolean("periodRight"));
					}
	    			break;
	    		case MessageProcessor.READ_SAMPLE_KAYAK: // Dual graph sample
	    			if (curPosition == 1)
					{
						((LiveGraphFragment) mMyFragmentPagerAdapter.getItem(curPosition)).updateLiveGraphSample(msg.getData().getDouble("forceLeft"), msg.getData().getDouble("forceRight"), msg.getData().getDouble("lengthLeft"), msg.getData().getDouble("lengthRight"), msg.getData().getBoolean("periodLeft"), msg.getData().getBoolean("periodRight"));
					}
	    			break;
				// The chronometer restarts from zero at each session start.
				case MessageProcessor.SESSION_START: // Chronometer start
					chronoView.setBase(SystemClock.elapsedRealtime());
					chronoView.start();

                    if ((appContext.getDeviceType() == WebaContext.DEVICE_TYPE_OAR) && (appContext.logToServer())) {
                        sp.getSessionId();
                    }


					break;
				case MessageProcessor.SESSION_END: // Chronometer stop
					chronoView.stop();
					break;
                // Sets up the live graph for the device type even when another page is shown,
                // using the instance held in the adapter's list.
                case WebaContext.MESSAGE_DEVICE_INIT: // Device settings

                    short deviceType = msg.getData().getShort("deviceType");
                    LiveGraphFragment liveGraphFragment = (LiveGraphFragment) mMyFragmentPagerAdapter.getItem(1);
                    liveGraphFragment.initGraph(deviceType);
                    break;
    			default:
    				break;
	    	}
    		// Sample messages skip the menu update, so per-sample drawing does no menu work.
    		if ((msg.what != MessageProcessor.READ_SAMPLE_OAR) && (msg.what != MessageProcessor.READ_SAMPLE_KAYAK))
		       updateConnectButonLayout();
        }
    };

	/**
	 * Serves the fixed list built in initialisePaging; getItem returns the same instances every
	 * time, which lets the activity cast and call them directly.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		   
		   private List<Fragment> fragments;
		   
		   public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		      super(fm);
		      this.fragments = fragments;
		   }
	
		   @Override
		   public Fragment getItem(int position) {
		      return this.fragments.get(position);
		   }
	
		   @Override
		   public int getCount() {
		      return this.fragments.size();
		   }	   
		   
		   /**
		    * Positions other than 0 to 2 get a null title.
		    */
		   @Override
		   public CharSequence getPageTitle(int position) {
		      String title = null;
		      switch (position)
		      {
		      	case 0: title = "Naplata"; break;
		      	case 1: title = "Akcije"; break;
		      	case 2: title = "Status"; break;
		      }
		      return title;
		   }
		   
	}
		
    /**
     * Any spinner on the stored item is stopped first; refreshItem is taken from the menu only on
     * the first inflation and kept after that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
		stopConnectAnimation(refreshItem);
		if (refreshItem == null)
			refreshItem = menu.findItem(R.id.scan);
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        appContext = (WebaContext) getApplicationContext();
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            scale_graph = true;
            final Intent settingsActivity = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(settingsActivity);
            return true;
        }
        else if (id == R.id.scan) {
	        stopConnectAnimation(refreshItem);
			if (refreshItem == null)
				refreshItem = item;
			if (appContext.isConnected()) {
	            appContext.stop();
            }
			else if (!appContext.isConnected()) {
                // Launch the DeviceListActivity to see devices and do scan
                Intent serverIntent = new Intent(this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }
			return true;
        }
        else if (id == R.id.analyze) {

            // The browser's result may start a workout; see the REQUEST_START_FILES_BROWSER case
            // in onActivityResult.
            final Intent filesActivity = new Intent(getBaseContext(), FragmentHolder.class);
            startActivityForResult(filesActivity, REQUEST_START_FILES_BROWSER);
            return true;
        }
        else if (id == R.id.exit) {
            // Exit from the menu asks for confirmation, unlike the double Back press.
            exitApp(true);
            return true;
        }
        return false;
    }
    
	/**
	 * Replaces the item's action view with a freshly inflated image spinning without end; the
	 * rotation animation is loaded once and reused.
	 */
	public void startConnectAnimation(MenuItem item) {
		if (item != null) {
			if(item != null && item.getActionView() != null) {
				item.getActionView().clearAnimation();
			}
			LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ImageView iv = (ImageView) inflater.inflate(R.layout.action_refresh, null);
			if (rotation == null) {
				rotation = AnimationUtils.loadAnimation(getApplication(), R.anim.refresh_rotate);
			}
			rotation.setRepeatCount(Animation.INFINITE);
			iv.startAnimation(rotation);
			item.setActionView(iv);
		}
	}
	
	/**
	 * Clearing the action view brings back the item's normal icon.
	 */
	public void stopConnectAnimation(MenuItem item) {
		if(item != null && item.getActionView() != null) {
		    item.getActionView().clearAnimation();
		}
		if (item != null) {
			item.setActionView(null);
		}
	}

	/**
	 * Chooses the connect item's look from connectionState. Connected stops the spinner and tints
	 * the icon, disconnected stops it and clears the tint, and connecting shows the spinner. Does
	 * nothing before the menu has been created.
	 */
	public void updateConnectButonLayout() {
		if (refreshItem != null) {
        	if (connectionState == STATE_CONNECTED) {
        		stopConnectAnimation(refreshItem);
        		refreshItem.setTitle("Disconnect from device");
        		
        		Drawable d = getResources().getDrawable(R.drawable.ic_action_connect);
        		// SRC_ATOP paints the color only over the icon's existing pixels, keeping its
        		// shape.
        		d.setColorFilter(0xFF0000FF, PorterDuff.Mode.SRC_ATOP);
        		refreshItem.setIcon(d);
        	} else  if (connectionState == STATE_DISCONNECTED) {
        		stopConnectAnimation(refreshItem);
        		refreshItem.setTitle("Disconnect from device");
            	refreshItem.setIcon(R.drawable.ic_action_connect);
        		refreshItem.getIcon().clearColorFilter();
        	} else if (connectionState == STATE_CONNECTING) {
        		startConnectAnimation(refreshItem);
        	} else {
        		stopConnectAnimation(refreshItem);
        	}
		}
	}

    /**
     * Times one workout interval with a tick each second; onFinish moves on to the next queued
     * line.
     */
    private class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            startNextWorkoutInterval();
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // For a 63 s interval, diff is 60: while 60 or more whole seconds remain, 60 > seconds
            // fails and the title stays; from 59 the text becomes 00:59. Seconds are truncated
            // from milliseconds.
            long seconds = millisUntilFinished/1000;

            long diff = currentWorkoutIntervalDuration- SECONDS_TO_HOLD_WORKOUT_TITLE;
            if (diff > seconds)
            {
                // Minutes and seconds only; the modulo drops whole hours, so 3725 s shows 02:05.
                workoutStatusDisplay.setText(String.format("%02d:%02d",(seconds % 3600) /  60,( seconds % 60)));
            }
        }
    }

    public static void initSounds(Context context) {
        // At most two sounds play at once on the music stream. A pool from an earlier start is
        // released first.
        if (soundPool != null) soundPool.release();
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);

        // load returns the sample id at once; playDing plays by this id.
        dingSoundId = soundPool.load(context, R.raw.ding, 1);

    }

    /**
     * Creates the pool on first use if initSounds has not run, then plays at full volume on both
     * channels with priority 1, no loop and normal rate.
     */
    public static void playDing(Context context) {

        if (soundPool==null)
        {
            initSounds(context);
        }

        soundPool.play(dingSoundId, 1, 1, 1, 0, 1f);
    }
    
}
