package com.garlabex.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlabex.chartview.PolarGraphView;
import com.garlabex.utils.AutoResizeTextView;

/**
* Fragment class which contains and manages view for representation of analyzed rowing data in graph form.
*/
public class LiveGraphFragment extends Fragment {

	PolarGraphView mView = null;		// Polar/ force-time graph
	
	AutoResizeTextView bottomLeftBarView = null;	// view for energy balance, left part
	AutoResizeTextView bottomRightBarView = null;	// view for energy balance, right part
	TextView powView = null;			// instant power field
	TextView avPowView = null;			// average power field
	TextView avForceView = null;		// average force field
	TextView forceView = null;			// instant force field
	View upMargin = null;
	
	RelativeLayout layout;				// layout holding the graph
	RelativeLayout allDataLayout;
	RelativeLayout balanceLayout;
	/**
	 * Set after the first update with a context, even if reading the size failed, so the graph
	 * size is never read there again.
	 */
	private boolean dimensionsSet = false;
	View view;
	
	public boolean first = true;
	
	int graphWidth;						// need to know width of layout
	int marginHeigth;
	int graphHeigth;					// need to know heigth of layout
	boolean clearGr = false;			// need to know if graph should be cleared before new data point should be added
	
	private short deviceType;			// device type, accessed when initializing graph
	
	float scale = 0;					// for scaling different screen elements
	
	String speedUnit = null;			// field for storing speed unit
	String distUnit = null;				// field for storing distance unit
	WebaContext appContext;				// application context
	
	// last data direction, stored for device type 7
	public boolean lastDirection = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
        Bundle savedInstanceState) {

    	appContext = (WebaContext) getActivity().getApplicationContext();
    	
        view = inflater.inflate(R.layout.activity_live_graph, container, false);
        
        bottomLeftBarView = (AutoResizeTextView) view.findViewById(R.id.left_balance);
     	bottomRightBarView = (AutoResizeTextView) view.findViewById(R.id.right_balance);
     	
     	// Density converts dp to pixels below, e.g. 60 dp at density 1.5 gives (int)(90 + 0.5) =
     	// 90 px; the 0.5 rounds to the nearest pixel.
     	scale = appContext.getResources().getDisplayMetrics().density;
     	
     	powView = (TextView) view.findViewById(R.id.pow);
     	avPowView = (TextView) view.findViewById(R.id.av_pow);
     	avForceView = (TextView) view.findViewById(R.id.av_force);
     	forceView = (TextView) view.findViewById(R.id.force);
     	upMargin = view.findViewById(R.id.upMargin);
     	
     	allDataLayout = (RelativeLayout) view.findViewById(R.id.all_data_layout);
     	balanceLayout = (RelativeLayout) view.findViewById(R.id.balance_layout);
     	
     	// Tablets get larger text and taller bars; setTextSize(float) takes sp units, while the
     	// bar heights are converted to pixels here.
     	if(appContext.isTablet()) {
     		powView.setTextSize(45);
     		forceView.setTextSize(45);
     		avForceView.setTextSize(30);
     		avPowView.setTextSize(30);
     		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) balanceLayout.getLayoutParams();
         	// 135 dp at density 2.0 gives (int)(270 + 0.5) = 270 px.
         	param.height = (int) ((135*scale) + 0.5f);
         	balanceLayout.setLayoutParams(param);
         	RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) allDataLayout.getLayoutParams();
         	param2.height = (int) ((80*scale) + 0.5f);
         	allDataLayout.setLayoutParams(param2);
     	} else {
     		powView.setTextSize(25);
         	forceView.setTextSize(25);
         	avForceView.setTextSize(15);
         	avPowView.setTextSize(15);
         	RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) balanceLayout.getLayoutParams();
         	param.height = (int) ((60*scale) + 0.5f);
         	balanceLayout.setLayoutParams(param);
         	RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) allDataLayout.getLayoutParams();
         	param2.height = (int) ((60*scale) + 0.5f);
         	allDataLayout.setLayoutParams(param2);
     	}
     	
     	return view;
    }
    
    /**
     * On resume, checks which fields should be visible and which invisible.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	if (appContext != null) {
        	// INVISIBLE keeps the hidden block's space in the layout, unlike GONE.
        	if (appContext.powerForceViewVisible())
        		allDataLayout.setVisibility(View.VISIBLE);
        	else 
        		allDataLayout.setVisibility(View.INVISIBLE);
        	if (appContext.balanceViewVisible())
        		balanceLayout.setVisibility(View.VISIBLE);
        	else
        		balanceLayout.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Method for graph initialization when device type is specified. It creates new {@link PolarGraphView}
     * object, sets dimensions for object and calls its internal method for graph initialization.
     * If needed, new view for graph must be created (depending on which device is connected).
     * The type is important in this situation since device specific visualization need to be set.
     * @param dev type of device
     */
    public void initGraph(short dev) {
    	// A graph view is built only when none exists yet or the device type differs from the
    	// stored one; the same type reuses the current view.
    	boolean createNew = true;				// flag which indicates if new {@link PolarGraphView} should be created
    	if (dev == deviceType) createNew = false;
    	deviceType = dev;
    	if ((mView == null) || (createNew)) {
	    	// The view of the previous type leaves the layout before the new one is added.
	    	if (mView != null) layout.removeView(mView);
	    	try {
	    		mView.clearAll();
	    	} catch (Exception e) {}
	    	mView = new PolarGraphView(getActivity(), dev);
	    	layout = (RelativeLayout) view.findViewById(R.id.chart);
        	layout.addView(mView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	}
    	// A view added in this call has not been laid out yet, so these sizes can be 0;
    	// updateFragmentView reads them again once.
    	graphWidth = mView.getWidth();
    	graphHeigth = mView.getHeight();
		mView.setDimensions(graphWidth, graphHeigth);
		mView.initGraph(dev);
		mView.setMaximumDrawWidth(graphWidth);
		mView.setMinimumWidth(graphWidth);
		mView.setMaximumDrawHeight(graphHeigth);
		mView.setMinimumHeight(graphHeigth);
		// Types 4 and 13 are checked on the stored type, type 8 on the context's current type;
		// these show the balance text in the graph's side colours.
		if ((deviceType == WebaContext.DEVICE_TYPE_KAYAK) || (deviceType == WebaContext.DEVICE_TYPE_ROWER) || (appContext.getDeviceType() == WebaContext.DEVICE_TYPE_SWIM)) {
			bottomLeftBarView.setTextColor(PolarGraphView.forceLeftColor);
			bottomRightBarView.setTextColor(PolarGraphView.forceRightColor);
		}
    }
    
    /**
     * Method for updating fragment on suggest.
     * It updates all fields which are needed for current device type.
     * @param forwardDirection	direction of data
     */
    public void updateFragmentView(boolean forwardDirection) {
    	// The context is set in onCreateView, so nothing is updated before the view exists.
    	if (appContext != null) {
    		// When disconnected, the last values stay on screen but are shown in grey.
    		if (appContext.isConnected()) {
		    	if ((deviceType == WebaContext.DEVICE_TYPE_KAYAK) || (deviceType == WebaContext.DEVICE_TYPE_ROWER) || (appContext.getDeviceType() == WebaContext.DEVICE_TYPE_SWIM)) {
		    		bottomLeftBarView.setTextColor(PolarGraphView.forceLeftColor);
		    		bottomRightBarView.setTextColor(PolarGraphView.forceRightColor);
		    	} else {
		    		bottomLeftBarView.setTextColor(Color.BLACK);
		    		bottomRightBarView.setTextColor(Color.BLACK);
		    	}
		    	powView.setTextColor(Color.BLACK);
		    	avPowView.setTextColor(Color.BLACK);
		    	avForceView.setTextColor(Color.BLACK);
		    	forceView.setTextColor(Color.BLACK);
		    } else {
		    	bottomLeftBarView.setTextColor(Color.GRAY);
		    	bottomRightBarView.setTextColor(Color.GRAY);
		    	powView.setTextColor(Color.GRAY);
		    	avPowView.setTextColor(Color.GRAY);
		    	avForceView.setTextColor(Color.GRAY);
		    	forceView.setTextColor(Color.GRAY);
		    }
    		// Any exception while sizing is ignored.
    		if (!dimensionsSet) {
		    	// must set dimensions of PolarPlot
		    	try {
		     		graphWidth = mView.getWidth();
		    		graphHeigth = mView.getHeight();
					mView.setDimensions(graphWidth, graphHeigth);
					mView.drawScale();
		    	} catch (Exception e) {}
	    		dimensionsSet = true;
    		}
    		// Uses the stored device type, unlike updateLiveGraphPG, which always passes 7.
    		updateNumericValues(deviceType, forwardDirection);
		}
    }
    
    /**
     * Adds a new data sample to the graph.
     * @param sigForceLeft force data point, left part
     * @param sigForceRight force data point, right part
     * @param sigLengthLeft length data point, left part
     * @param sigLengthRight length data point, right part
     * @param clearIndicatorL a left stroke ended: the graph clears its left line
     * @param clearIndicatorR a right stroke ended: the graph clears its right line
     * @see PolarGraphView#drawDataSample(double, double, double, double, boolean, boolean)
     */
    public void updateLiveGraphSample(double sigForceLeft, double sigForceRight, double sigLengthLeft, double sigLengthRight, boolean clearIndicatorL, boolean clearIndicatorR) {
		// draw data sample on polar plot
		mView.drawDataSample(sigForceLeft, sigForceRight, sigLengthLeft, sigLengthRight, clearIndicatorL, clearIndicatorR);
	}
    
    /**
     * Handles a new force curve period. For a valid revolution the dataset is drawn
     * and numeric values are updated, otherwise the graph is cleared.
     * @param forwardDirection direction of data
     * @param validRevolution whether the revolution is valid
     * @see PolarGraphView#drawDatasetPg(boolean, boolean)
     * @see LiveGraphFragment#updateNumericValues(short, boolean)
     */
    public void updateLiveGraphPG(boolean forwardDirection, boolean validRevolution) {
    	// Direction is remembered only for type 7.
    	if (deviceType == WebaContext.DEVICE_TYPE_POWERGRINDER) lastDirection = forwardDirection;
    	
    	// Clearing requested by an invalid revolution happens here, before the next dataset is
    	// drawn, so the zeroed curve stays visible for one period.
    	if (clearGr) {
    		mView.clearPgGraph();
    		clearGr = false;
    	}
    	
    	if (validRevolution) {
    		mView.drawDatasetPg(forwardDirection, false);	// valid revolution
    		// Always formatted as type 7: balance plus left or right force, chosen by direction.
    		updateNumericValues(WebaContext.DEVICE_TYPE_POWERGRINDER, forwardDirection);
    	} else {
    		// Marks the graph for clearing on the next call; the zero dataset drawn now stays
    		// until then.
    		clearGr = true;
    		mView.drawDatasetPg(true, true);		// not valid revolution, force for both sides gets to 0
    		mView.clearSer();
    	}
    }
    
    /**
     * Resets displayed values to zero.
     */
    public void nullValues() {
    	bottomLeftBarView.setText("0 %");
     	bottomRightBarView.setText("0 %");
     	forceView.setText("0 N");
     	avForceView.setText("0 N");
     	powView.setText("0 W");
     	avPowView.setText("0 W");
     	// Type 16 shows distance and speed there instead, once an update has set their units.
     	if (deviceType == WebaContext.DEVICE_TYPE_OAR && distUnit != null) {
    		bottomLeftBarView.setText("0 " + distUnit);
    		bottomRightBarView.setText("0 " + speedUnit);
     	}
    }
    
    /**
     * Updates numeric fields: balance, force, power, and for device type 16
     * distance and speed or pace.
     */
    private void updateNumericValues(short type, boolean forwardDirection) {
    	// Type 7 picks side A or side B force by direction; every other type shows side A.
    	if (type == WebaContext.DEVICE_TYPE_POWERGRINDER) {
    		if (appContext != null) {
    			bottomLeftBarView.setText(appContext.getBalanceLeft().toString() + " %");
    			bottomRightBarView.setText(appContext.getBalanceRight().toString() + " %");
    			if (forwardDirection) {
    				forceView.setText(Long.valueOf(appContext.getForcePerRevolutionA()).toString() + " N");
    				avForceView.setText(Long.valueOf(appContext.getForceAverageA()).toString() + " N");
    			} else {
    				forceView.setText(Long.valueOf(appContext.getForcePerRevolutionB()).toString() + " N");
    				avForceView.setText(Long.valueOf(appContext.getForceAverageB()).toString() + " N");
    			}
    		}
    	} else {
    		forceView.setText(Long.valueOf(appContext.getForcePerRevolutionA()).toString() + " N");
			avForceView.setText(Long.valueOf(appContext.getForceAverageA()).toString() + " N");
    	}
    	powView.setText(appContext.getPowerPerRevolution().toString() + " W");
    	avPowView.setText(appContext.getPowerAverage().toString() + " W");
    	// Type 16 shows distance and speed or pace in the two bottom fields instead of balance.
    	if (type == WebaContext.DEVICE_TYPE_OAR) {
    		String speed = "";
    		if (appContext.getSpeedUnit().equals("m")) {
    			if (appContext.paceVisible()) {
    				speedUnit = "";
    				// Velocity is read as seconds here: 3725 gives 1 h 2 min 5 s, shown as
    				// 01:02:05, and 125 gives 02:05 without an hour field.
    				int pace = (int) appContext.getVelocity();
    				int hours = pace / 3600;
    				int minutes = (pace % 3600) / 60;
    				int seconds = pace % 60;				
    				if (hours == 0)
    					speed = String.format("%02d", minutes) + 
    					":" + String.format("%02d", seconds);
    				else
    					speed = String.format("%02d", hours) + 
    					":" + String.format("%02d", minutes) +
    					":" + String.format("%02d", seconds);
    			} else {
    				speedUnit = "m/s";
    				speed = String.format("%.0f", appContext.getVelocity());
    			}
    			distUnit = "m";
    		} else if (appContext.getSpeedUnit().equals("km")) {
    			speedUnit = "km/h";
    			speed = String.format("%.0f", appContext.getVelocity());
    			distUnit = "km";
    		}
    		// getDistance() gives kilometres for the km unit, metres otherwise; shown in metres
    		// below 1000 m: 850 m shows as 850 m, 1534 m as 1.53 km.
    		double distance = appContext.getDistance() * (appContext.getSpeedUnit().equals("km") ? 1000 : 1);
    		if (distance < 1000) {
        		bottomLeftBarView.setText(String.format("%.0f", distance) + " m");
    		} else {
    			bottomLeftBarView.setText(String.format("%.2f", distance / 1000) + " km");
    		}
    		if (speedUnit != "")
    			bottomRightBarView.setText(speed + " " + speedUnit);
    		else
    			bottomRightBarView.setText(speed);    		
    	} else {
    		// No space before % here, unlike the type 7 branch.
    		bottomLeftBarView.setText(appContext.getBalanceLeft().toString() + "%");
        	bottomRightBarView.setText(appContext.getBalanceRight().toString() + "%");
    	}
    }
}
