/*
 * Runs a two-step oar calibration screen: a zero step with no weight, then a step with a known
 * weight. Each Next press passes the current step, mHandler and the weight to
 * appContext.initCalibration and locks the button, and replies arrive as messages on mHandler. A
 * MESSAGE_MEAN in step 1 moves to step 2 and asks for the weight, while one in step 2 stores the
 * returned coefficients in appContext and closes the screen. MESSAGE_NOT_MEAN keeps the step for a
 * retry, and MESSAGE_NOT_CONNECTED goes back to SettingsActivity.
 */
package com.garlabex.app_settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlabex.dashboard.R;
import com.garlabex.dashboard.WebaContext;

public class CalibrationActivity extends Activity{
	public static final String TOAST = "toast";
	// Message types handled by mHandler
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_MEAN = 6;
    public static final int READY = 7;
    public static final int MESSAGE_NOT_MEAN = 8;
    public static final int MESSAGE_NOT_CONNECTED = 9;
    
    WebaContext appContext;

    AlertDialog.Builder alert = null;
    Button buttonNext = null;
    TextView directionView = null;
    
    /**
     * Stays -1 until the dialog accepts a value, so the zero step is started with -1; after that
     * it holds newtons, not kilograms.
     */
    private double calibrationWeight = -1;
    /**
     * 1 means zero calibration and 2 means weight calibration; only the MESSAGE_MEAN branch moves
     * it forward.
     */
    private int calibrationStep = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		appContext = (WebaContext) getApplicationContext();
		
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle("Calibration, no weight");

		setContentView(R.layout.activity_calibration_no_weight);
		setProgressBarIndeterminateVisibility(false);
		
		directionView = (TextView) findViewById(R.id.calibration_direction);


		// Dialog asking for the calibration weight, shown after zero calibration
		alert = new AlertDialog.Builder(this);

		alert.setTitle("Weight calibration");
		alert.setMessage("Enter the weight [kg] that you want to calibrate.");
		alert.setCancelable(false);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		

		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				try {
					// Converts kg to newtons with g = 9.81, e.g. 10 kg gives 98.1. Input that
					// cannot be parsed asks for the weight again.
					calibrationWeight = Double.valueOf(value)*9.81;
				} 	catch (Exception e) {
						Toast.makeText(getApplicationContext(), "Enter the weight in kg", Toast.LENGTH_SHORT).show();
						((ViewGroup) input.getParent()).removeView(input);
						alert.show();
						return;
					}
				setProgressBarIndeterminateVisibility(false);
			    // Divides by 9.81 again so the prompt shows the kilograms the user typed.
			    directionView.setText("Place oar in horizontal position, attach "+calibrationWeight/9.81+" kg and press Next button");
			}
		});



		calibrationStep = 1;
		buttonNext = (Button)this.findViewById(R.id.calibrate_next);
		buttonNext.setText("Next");
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startCalibration(calibrationStep, mHandler, calibrationWeight);
				// The button stays locked until mHandler gets READY, MESSAGE_NOT_MEAN or a step-1
				// MESSAGE_MEAN, so a second run cannot start while one is in progress.
				buttonNext.setClickable(false);	
				setTitle("calibrating...");
				setProgressBarIndeterminateVisibility(true);
				
		    }
			
		});
	}
	
    /**
     * Built with the default constructor on the thread that creates the activity, so messages are
     * handled on that thread and can update views directly.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
                
                
            case MESSAGE_NOT_CONNECTED:
            	Toast.makeText(getApplicationContext(), "Unable to connect! Check if device is turned on.",
                        Toast.LENGTH_SHORT).show();
				// Returns to SettingsActivity and finishes, so a failed connection does not leave
				// this screen on the back stack.
				Intent calibration = new Intent(getBaseContext(),
	    				SettingsActivity.class);
	    		startActivity(calibration);
				finish();
				break;
                
                
            case MESSAGE_MEAN:
            {
        		if(calibrationStep == 1){
        			// zeroCalibration is complete
        			Toast.makeText(getApplicationContext(), "zero calibrated",
                            Toast.LENGTH_SHORT).show();
        			calibrationStep = 2;	// advance to weight calibration
            		buttonNext.setClickable(true);
            		setTitle("Calibration, weight");
            		// Showing the dialog can fail if the window is no longer usable; the exception
            		// is ignored and the step stays at 2.
            		try {
            			alert.show();
            		} catch (Exception e) {
            			// continue
            		}
        		}
        		else if(calibrationStep == 2){
        			// weightCalibration is finished, new settings are calculated in msg
            		Toast.makeText(getApplicationContext(), "tension calibrated",
                            Toast.LENGTH_SHORT).show();
            		
            		// Bundle.getDouble returns 0.0 for a missing key, so an incomplete reply
            		// writes zeros into the settings.
            		double coefA = msg.getData().getDouble("cA");
            		double coefB = msg.getData().getDouble("cB");
            		double angle1 = msg.getData().getDouble("a1");
            		double angle2 = msg.getData().getDouble("a2");
            		double zero1 = msg.getData().getDouble("z1");
            		double zero2 = msg.getData().getDouble("z2");
            		double zeroForce = msg.getData().getDouble("zf");
            		
            		// get new settings in appContext
            		appContext.setkFAa(coefA);
            		appContext.setkFAb(coefB);
            		appContext.setKLA(angle1);
            		appContext.setKLB(angle2);
            		appContext.setkFBa(zero1);
            		appContext.setkFBb(zero2);
            		appContext.setOFA(zeroForce);
            		appContext.initSettings();

            		finish();

        		}

		        
            }
            break;
            
            case READY:
            {
	        	// device is ready, enable gui
	            buttonNext.setClickable(true);
                setTitle("Calibration, no weight");
        		setProgressBarIndeterminateVisibility(false);
            }
            break;
            
            case MESSAGE_NOT_MEAN:
            {
            	Toast.makeText(getApplicationContext(), 
            			"Try again! Keep paddle stable and press Next button.", Toast.LENGTH_LONG).show();
        		buttonNext.setClickable(true);
        		// calibrationStep is left unchanged here, so the next press repeats the step that
        		// failed.
        		if(calibrationStep == 1){
            		setTitle("Calibration, no weight");
            		setProgressBarIndeterminateVisibility(false);
        		}
        		else if(calibrationStep == 2){
        			setTitle("Calibration, weight");
            		setProgressBarIndeterminateVisibility(false);
        		}
            }
            break;
            }
        }
    };
    
	/**
	 * Starts calibration mode
	 */
	public void startCalibration(int step, Handler handler, double weight) {		
			appContext.initCalibration(step, handler, weight);
			
    }
}
