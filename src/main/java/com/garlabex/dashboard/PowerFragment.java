/*
 * Shows the power per revolution, the average power and the heart rate, all read from the
 * application context, in text sized for a tablet or a phone. onCreateView binds the views and the
 * context that updateFragmentView reads, so it must run first. Each update rewrites all three
 * values and colours them black while a device is connected and grey otherwise.
 */
package com.garlabex.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PowerFragment extends Fragment {
	  
 	private static final boolean D = true;
    private static final String TAG = "PowerFragment";

	WebaContext appContext;
	TextView powerPerRevolutionView = null;
	TextView powerAverageView = null;
	TextView HRView = null;
	ImageView heart_icon = null;
	RelativeLayout bottomBar = null;
	View downMargin;
	View upMargin;
	/**
	 * Display density, used to turn the bottom bar's dp heights into pixels.
	 */
	float scale = 0;
	
	/**
	 * The fragment takes no arguments; every value it shows comes from the application context.
	 */
	public static PowerFragment newInstance() {
        return new PowerFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
        Bundle savedInstanceState) {
        
    	appContext = (WebaContext) getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.activity_power_fragment, container, false);
        scale = appContext.getResources().getDisplayMetrics().density;
        bottomBar = (RelativeLayout) view.findViewById(R.id.bottomPowerBar);
     	powerPerRevolutionView = (TextView) view.findViewById(R.id.powerPerRevolutionView);
     	powerAverageView = (TextView) view.findViewById(R.id.averagePowerView);
     	HRView = (TextView) view.findViewById(R.id.heartbeatView);
     	heart_icon = (ImageView) view.findViewById(R.id.heartIcon);
     	upMargin = view.findViewById(R.id.upMargin);
        downMargin = view.findViewById(R.id.downMargin);
        // The two branches differ only in text sizes and bar height. The bar's params are cast to
        // LinearLayout.LayoutParams, so its parent in the layout must be a LinearLayout or the
        // cast fails.
        if(appContext.isTablet())
        {
        	powerAverageView.setTextSize(90);
        	HRView.setTextSize(90);
        	powerPerRevolutionView.setTextSize(150);
        	LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) bottomBar.getLayoutParams();
        	// Converts dp to pixels and rounds: at density 2.0, 135 dp gives (int)(270 + 0.5) =
        	// 270 px.
        	param.height = (int) ((135*scale) + 0.5f);
        	bottomBar.setLayoutParams(param);
        }
        else
        {
        	powerAverageView.setTextSize(40);
        	HRView.setTextSize(40);
        	powerPerRevolutionView.setTextSize(70);
        	LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) bottomBar.getLayoutParams();
        	param.height = (int) ((60*scale) + 0.5f);
        	bottomBar.setLayoutParams(param);
        }
     	
        return view;
    }
    
    
    @Override
	public void onStart() {
		super.onStart();
		
	}
    
	 @Override
	 public synchronized void onResume() {
	    	super.onResume();
	    	// Fetches the context again, so updates after resume read it from the current
	    	// activity.
	    	appContext = (WebaContext) getActivity().getApplicationContext();
	    }
   
	 @Override
	    public synchronized void onPause() {
	        super.onPause();
	    }

	    @Override
	    public void onStop() {
	        super.onStop();
	    }

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }
    
    /**
     * Called before onCreateView, this fails because the views are still null. The heart rate is
     * shown as a bare number with no unit.
     */
    public void updateFragmentView() {
    	powerPerRevolutionView.setText(appContext.getPowerPerRevolution().toString() + " W");
     	powerAverageView.setText(appContext.getPowerAverage().toString() + " W");
     	HRView.setText(appContext.getHbr().toString());	
     	// Only the colour depends on the connection. The values are written either way, so grey
     	// shows the last known readings.
     	if(appContext.isConnected())
     	{
     		powerPerRevolutionView.setTextColor(Color.BLACK);
         	powerAverageView.setTextColor(Color.BLACK);
         	HRView.setTextColor(Color.BLACK);
         	heart_icon.setColorFilter(Color.BLACK);
     	} else {
     		powerPerRevolutionView.setTextColor(Color.GRAY);
         	powerAverageView.setTextColor(Color.GRAY);
         	HRView.setTextColor(Color.GRAY);
         	heart_icon.setColorFilter(Color.GRAY);
     	}
    }
}
