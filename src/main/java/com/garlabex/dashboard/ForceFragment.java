/*
 * Shows live force and heart-rate readings taken from the shared application context. onCreateView
 * inflates the layout, looks up the text and icon views, and sizes them for a tablet or a phone.
 * onResume fetches the context reference again. The public updateFragmentView, which nothing in
 * this class calls, reads per-stroke and average forces, device type, heart rate and connection
 * state from that context and writes them into the views. It needs onCreateView to have filled the
 * view fields and appContext first, otherwise it fails with a NullPointerException.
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

import com.garlabex.chartview.PolarGraphView;

public class ForceFragment extends Fragment {

	private static final boolean D = true;
	
	private static final String TAG = "ForceFragment";
	
	/**
	 * Application context that holds the latest computed values; it is set in onCreateView and
	 * again in onResume.
	 */
	WebaContext appContext;

	TextView forceRevolutionViewLeft 		= null;
	TextView forceRevolutionViewRight 		= null;
	TextView forceAverage 	= null;
	RelativeLayout bottomBar = null;
	TextView flTitle = null;
	TextView frTitle = null;
	/**
	 * Screen density factor, used to turn dp sizes into pixels for the bottom bar height.
	 */
	float scale = 0;
	TextView hrView = null;
	ImageView heart_icon = null;
	
	View downMargin = null;
	
	public static ForceFragment newInstance() {
	    return new ForceFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_force_fragment, container, false);
		
		// The cast needs the application object to be a WebaContext, otherwise it throws
		// ClassCastException.
		appContext = (WebaContext) getActivity().getApplicationContext();
		
		scale = appContext.getResources().getDisplayMetrics().density;
		
		forceRevolutionViewLeft = (TextView)view.findViewById(R.id.forcePerRevolutionViewLeft);
		forceRevolutionViewRight = (TextView)view.findViewById(R.id.forcePerRevolutionViewRight);
		
		frTitle = (TextView)view.findViewById(R.id.frTitle);
		flTitle = (TextView)view.findViewById(R.id.flTitle);
		
		forceRevolutionViewRight = (TextView)view.findViewById(R.id.forcePerRevolutionViewRight);
		forceAverage = (TextView)view.findViewById(R.id.averageForceView);
		bottomBar = (RelativeLayout)view.findViewById(R.id.bottomBar);
		
		hrView = (TextView)view.findViewById(R.id.heartbeatView);
		heart_icon = (ImageView)view.findViewById(R.id.heartIcon);
		
		downMargin = view.findViewById(R.id.downMargin);
				
		// setTextSize(float) takes scaled-pixel units, so these sizes also follow the user's font
		// scale.
		if(appContext.isTablet()){
			forceAverage.setTextSize(90);
			hrView.setTextSize(90);
			
			forceRevolutionViewLeft.setTextSize(150);
			forceRevolutionViewRight.setTextSize(150);
			
			// The cast only works while bottomBar sits directly inside a LinearLayout in the
			// inflated layout.
			LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams)bottomBar.getLayoutParams();
			// Converts 135 dp to pixels, rounded to the nearest pixel: with scale 2.0 this gives
			// (int)(270 + 0.5) = 270.
			prms.height = (int) ( 135 * scale + 0.5f);
			bottomBar.setLayoutParams(prms);
		}
		else
		{
			forceRevolutionViewLeft.setTextSize(70);
			forceRevolutionViewRight.setTextSize(70);
			
			forceAverage.setTextSize(40);
			hrView.setTextSize(40);
			
			LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams)bottomBar.getLayoutParams();
			prms.height = (int) ( 60 * scale + 0.5f);
			bottomBar.setLayoutParams(prms);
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
		// Fetched again on each resume, so the field is set even if the view was not recreated.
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
	 * Refreshes all visible values in one pass; forwardDirection only matters for the single-value
	 * device type, where it picks between the A and B readings and their colours.
	 */
	public void updateFragmentView(boolean forwardDirection) {
		
		// device type 7 shows a single force value, chosen by direction
		if(appContext.getDeviceType()==WebaContext.DEVICE_TYPE_POWERGRINDER) {
			forceRevolutionViewRight.setVisibility(View.INVISIBLE);
			frTitle.setVisibility(View.INVISIBLE);
			flTitle.setVisibility(View.INVISIBLE);
			
			if(forwardDirection){
				// Each force is shown as a whole number with a newton suffix, so a reading of 123
				// becomes "123 N".
				forceRevolutionViewLeft.setText(Long.valueOf(appContext.getForcePerRevolutionA()).toString() + " N");
				forceRevolutionViewLeft.setTextColor(PolarGraphView.forceLeftColor);
				
				forceAverage.setText(Long.valueOf(appContext.getForceAverageA()).toString() + " N");
				forceAverage.setTextColor(PolarGraphView.forceLeftColor);
			}
			else {
				forceRevolutionViewLeft.setText(Long.valueOf(appContext.getForcePerRevolutionB()).toString() + " N");
				forceRevolutionViewLeft.setTextColor(PolarGraphView.forceRightColor);
				
				forceAverage.setText(Long.valueOf(appContext.getForceAverageB()).toString() + " N");
				forceAverage.setTextColor(PolarGraphView.forceRightColor);
			}
		}
		else {
			// device types 4, 13 and 8 show left and right values
			if(appContext.getDeviceType()==WebaContext.DEVICE_TYPE_KAYAK || appContext.getDeviceType()==WebaContext.DEVICE_TYPE_ROWER || appContext.getDeviceType()==WebaContext.DEVICE_TYPE_SWIM)
			{
				forceRevolutionViewRight.setVisibility(View.VISIBLE);
				frTitle.setVisibility(View.VISIBLE);
				flTitle.setVisibility(View.VISIBLE);
			}
			else {
				forceRevolutionViewRight.setVisibility(View.INVISIBLE);
				frTitle.setVisibility(View.INVISIBLE);
				flTitle.setVisibility(View.INVISIBLE);
			}
						
			// The right value is written even when that view is hidden, so it is already current
			// if a later call shows it.
			forceRevolutionViewLeft.setText(Long.valueOf(appContext.getForcePerRevolutionA()).toString() + " N");
			forceRevolutionViewRight.setText(Long.valueOf(appContext.getForcePerRevolutionB()).toString() + " N");
			
			forceAverage.setText(Long.valueOf(appContext.getForceAverageA()).toString() + " N");
		}
		
		// getHbr returns an object here, and it must not be null because toString is called on it
		// directly.
		hrView.setText(appContext.getHbr().toString()); 
		
		// Colour is set after the text on purpose; when connected, the single-value device type
		// keeps the direction colours chosen above, and every other type gets fixed left and right
		// colours.
		if(appContext.isConnected()) {	
			if(appContext.getDeviceType()!=WebaContext.DEVICE_TYPE_POWERGRINDER) {
				forceRevolutionViewLeft.setTextColor(PolarGraphView.forceLeftColor);
				forceRevolutionViewRight.setTextColor(PolarGraphView.forceRightColor);
				forceAverage.setTextColor(PolarGraphView.forceLeftColor);
			}
		
			hrView.setTextColor(Color.BLACK);
			heart_icon.setColorFilter(Color.BLACK);
		}
		else {
			// When disconnected, grey overrides every colour set earlier in this call, including
			// the direction colours, so stale values look inactive.
			forceRevolutionViewLeft.setTextColor(Color.GRAY);
			forceRevolutionViewRight.setTextColor(Color.GRAY);
			forceAverage.setTextColor(Color.GRAY);
			
			hrView.setTextColor(Color.GRAY);
			heart_icon.setColorFilter(Color.GRAY);
		}
	}
}
