/*
 * Turns each incoming integer sample array into calibrated forward and backward forces,
 * accumulates them per revolution, and publishes force, power, cadence, balance and heart-rate
 * values through the application context. processMessage is the entry point. It watches the period
 * and half-period counter fields for markers. On each period marker it closes the current
 * revolution in handleRevolution, posts READ_PERIOD to the caller's handler and clears the
 * per-revolution sums, and only then does handleSample add the current sample. Until the first
 * period marker after construction or resetSession, samples are processed but no revolution is
 * closed; startSession and stopSession open and close the optional log and post SESSION_START or
 * SESSION_END.
 */
package com.garlabex.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garlabex.analyze.pg.Balance;
import com.garlabex.analyze.pg.ForceBackward;
import com.garlabex.analyze.pg.ForceForward;
import com.garlabex.analyze.pg.Power;
import com.garlabex.log.LogSessionWriter;

import java.util.ArrayList;

public class PowerGrinderMessageProcessor extends MessageProcessor {
	
	WebaContext appContext;
	private boolean logSession;
	private LogSessionWriter logSessionWriter = null;
	/**
	 * Field 2 and field 4 values of the last two messages; a new value counts as a marker only if
	 * it is more than 800 above both.
	 */
	private int prevPeriodField;
	private int prev2PeriodField;
	private int prevHalfPeriodField;
	private int prev2HalfPeriodField;
	private int prev_revolution_time;
	private double forceForward;
	private double forceBackward;
	/**
	 * Forces of the previous sample, so a threshold needs two consecutive samples above 60.
	 */
	double prevForceForward;
	double prevForceBackward;
	/**
	 * Running force sums since the last period marker; the larger sum decides forwardDirection.
	 */
	double forceSumF;
	double forceSumB;
	
	ForceForward forceF;
	ForceBackward forceB;
	Power power;
	Balance balance;
	
	/**
	 * False until the first period marker after construction or resetSession; before that no
	 * revolution is closed.
	 */
	private boolean validData;
	
	private boolean validRevolution = true;
	/**
	 * Each is set once two consecutive forces in that direction exceed 60; both set within one
	 * revolution marks it invalid.
	 */
	private boolean forwardThreshold = false;
	private boolean backwardThreshold = false;
	
	private boolean forwardDirection;
	/**
	 * Static, so it is shared by all instances; a null uiHandler in the constructor keeps the one
	 * set earlier.
	 */
	private static Handler callerHandler;
	
	/**
	 * Per-revolution series of the dominant-direction force for graphing, cleared at each period
	 * marker.
	 */
	public ArrayList<Double> forceSamplesList = null;
	

	public PowerGrinderMessageProcessor(Context context, Handler uiHandler) {
		appContext = (WebaContext) context;	
		logSession = appContext.logSession();
		logSessionWriter = new LogSessionWriter(context, false);
		
		if (uiHandler != null) {
			callerHandler = uiHandler;
		}
		
		initForceSamplesList();
		
		forceF = new ForceForward();
		forceB = new ForceBackward();
		power = new Power();
		balance = new Balance();
		cadence = 0;
		// Pushes the new analyzers' starting values to the context before any revolution has been
		// closed.
		setAnalyzedValues();
		
		// force conversion coefficients and offsets
		kFAa = appContext.getkFAa();
		kFAb = appContext.getkFAb();
		kFAc = appContext.getkFAc();
		kFBa = appContext.getkFBa();
		kFBb = appContext.getkFBb();
		kFBc = appContext.getkFBc();

		// Offsets are narrowed to short; handleSample subtracts the calibration polynomial
		// evaluated at them.
		oFA = (short) appContext.getOFA();
		oFB = (short) appContext.getOFB();	
	}
	/**
	 * Publishes the analyzed values through the application context.
	 */
	private void setAnalyzedValues() {
		appContext.setForcePerRevolutionA(forceF.perRevolutionForwardValue());
		appContext.setForcePerRevolutionB(forceB.perRevolutionBackwardValue());
		appContext.setForceAverageA(forceF.averageForward());
		appContext.setForceAverageB(forceB.averageBackward());
		appContext.setPowerPerRevolution(power.perRevolution());
		appContext.setPowerAverage(power.average());
		appContext.setCadence(cadence);
		appContext.setBalanceLeft(balance.left());
		appContext.setBalanceRight(balance.right());
		appContext.setForcesList(forceSamplesList);
		appContext.setHbr(hbr);
	}
	
	
	private void initForceSamplesList() {
		forceSamplesList = new ArrayList<Double>();
	}
	
	@Override
	public void startSession() {
		// Re-read so that a logging setting changed since construction applies to this session.
		logSession = appContext.logSession();
		sessionInProgress = true;
		if (logSession){
			logSessionWriter.openSession(appContext.getLogFilePath());
		}
		
		Message msg_read = callerHandler.obtainMessage(SESSION_START);
    	callerHandler.sendMessage(msg_read); 
	}

	@Override
	public void resetSession() {
		//reload force conversion coefficients
		kFAa = appContext.getkFAa();
		kFAb = appContext.getkFAb();
		kFAc = appContext.getkFAc();
		kFBa = appContext.getkFBa();
		kFBb = appContext.getkFBb();
		kFBc = appContext.getkFBc();
		
		//reset class variables; a logged session that is still open is closed first
		validData = false;
		if (sessionInProgress && logSession) {
			logSessionWriter.closeSession();
		}
		sessionInProgress = false;
		forceSumF = 0;
		cadence = 0;
		forceSumB = 0;
		prevPeriodField = 0;
		
		forwardThreshold = false;
		backwardThreshold = false;
		
		forceF = new ForceForward();
		forceB = new ForceBackward();
		power = new Power();
		balance = new Balance();
	}
	
	@Override
	public void stopSession() {
		if (sessionInProgress) {
			sessionInProgress = false;
			if (logSession) {
				logSessionWriter.closeSession();
			} 
		}
		Message msg_read = callerHandler.obtainMessage(SESSION_END);
    	callerHandler.sendMessage(msg_read); 
	}
	
	@Override
	public boolean isSessionInProgress() {
		return sessionInProgress;
	}
	
	@Override
	public void processMessage(int[] readMessage) {
		
		if (validData) {
			//a marker counts only if it is more than 800 ahead of the previous two values
			//field 4: half period, field 2: period
			if (readMessage[4] - prevHalfPeriodField > 800 
					&& readMessage[4] - prev2HalfPeriodField > 800) {
				handleHalfPeriod(readMessage);
			}
		
			if (readMessage[2] - prevPeriodField > 800 
					&& readMessage[2] - prev2PeriodField > 800 ) {
				//check if wrong period
				//wrong revolution if there are thresholds on both directions 
				if (forwardThreshold && backwardThreshold){
					validRevolution = false;
					
				}else {
					validRevolution = true;
				}
				handleRevolution(readMessage);
				
				Message msg_read = callerHandler.obtainMessage(READ_PERIOD);
		    	Bundle bundle = new Bundle();
		    	// Direction and validity describe the revolution just closed, because resetPeriode
		    	// only runs afterwards.
		    	bundle.putBoolean("direction", forwardDirection);
		    	bundle.putBoolean("valid_revolution", validRevolution);
		    	msg_read.setData(bundle);
		    	callerHandler.sendMessage(msg_read);
		    	
				resetPeriode(readMessage);
			}
		}
		else {
			// The first marker only arms processing and clears the sums; the partial revolution
			// before it is never analyzed.
			if (readMessage[2] - prevPeriodField > 800 
					&& readMessage[2] - prev2PeriodField > 800) {
				validData = true;
				resetPeriode(readMessage);
			}
		}
		// Shifted after the marker checks so the current message is compared with the previous
		// two, not with itself.
		prev2PeriodField = prevPeriodField;
		prevPeriodField = readMessage[2];
		prev2HalfPeriodField = prevHalfPeriodField;
		prevHalfPeriodField = readMessage[4];
		// Runs after any resetPeriode, so the marker message's own sample is the first of the new
		// revolution.
		handleSample(readMessage);
	}
	
	int hbr;
	Double graphForce;
	private void handleSample(int[] readMessage) {
		// field 5: heart rate, fields 1 and 3: raw forward and backward force
		if (readMessage[5]!= 0) {
			// A zero heart-rate field keeps the last non-zero value.
			hbr = readMessage[5];
		}
		
		// Calibration polynomial a*x*x + b*x + c of the raw value.
		forceForward = readMessage[1]
				* (kFAa * readMessage[1] + kFAb) + kFAc;
		
		forceBackward = readMessage[3]
				* (kFBa * readMessage[3] + kFBb) + kFBc;
		
		// Subtracting the polynomial at the offset makes a raw value equal to the offset give zero
		// force; an offset of 0 leaves the polynomial's constant term in place.
		if (oFA != 0) {
			forceForward -= (kFAa * oFA * oFA + kFAb * oFA + kFAc);
		}
		if (oFB != 0) {
			forceBackward -= (kFBa * oFB * oFB + kFBb * oFB + kFBc);
		}
		
		if (sessionInProgress && logSession) {
			logSessionWriter.writeBulk(readMessage);
		}
		
		// Both the current and previous sample must exceed 60, so a single spike does not set the
		// flag.
		if (forceForward > 60 && prevForceForward > 60 ) {
			forwardThreshold = true;
		}
		if (forceBackward > 60 && prevForceBackward >60 ) {
			backwardThreshold = true;
		}
		
		forceSumF += forceForward;
		forceSumB += forceBackward;
		
		forceF.handleSample(forceForward);
		forceB.handleSample(forceBackward);
		
		//field 0 holds the sample time stamp
		power.handleSample(forceForward, forceBackward,
				readMessage[0]);
		
		balance.handleSample(forceForward, forceBackward);		
		
		// Equal sums, including both at zero, count as backward.
		if (forceSumF > forceSumB) {
			forwardDirection = true;
		}
		else {
			forwardDirection = false;
		}
		
		if (forwardDirection) {
			graphForce = forceForward;
		}
		else 
			graphForce = forceBackward;
		
		forceSamplesList.add(graphForce);
		
		prevForceForward = forceForward;
		prevForceBackward = forceBackward;
		
	}
	
	int cadence;
	private void handleRevolution(int[] message) {
		int revolution_period;
		
		// Field 0 time stamps; prev_revolution_time starts at 0, so the first revolution is
		// measured from 0.
		revolution_period = message[0] - prev_revolution_time;
		if (revolution_period != 0) {
			//cadence from the time between two revolutions
			cadence = (6000)/(revolution_period) ; 
		}
		
		if (validRevolution) {
			power.handlePeriod(appContext.getRadius());
			balance.handlePeriode();
			// Only a one-direction revolution feeds a force analyzer and resets the other; with
			// neither threshold reached, both force analyzers are left as they are.
			if (forwardThreshold && !backwardThreshold) {
				forceF.handlePeriod();
				forceB.reset();				
			} 
			if (backwardThreshold && !forwardThreshold) {
				forceB.handlePeriod();
				forceF.reset();
			} 
		}
		//invalid revolution; reset()
		else {
			forceF.reset();
			forceB.reset();
			power.reset();
			cadence = 0;
			balance.reset();
		}
		
		// Stored for invalid revolutions too, so the next cadence still spans a single revolution.
		prev_revolution_time = message[0];
		
		// Published after every closed revolution, valid or not, so an invalid one publishes the
		// values left after the resets and cadence 0.
		setAnalyzedValues();
	}
	
	public void handleHalfPeriod(int[] readMessage) {
		balance.handleHalfPeriode();
	}
	
	/**
	 * Clears per-revolution state only; the analyzers and the previous marker fields are
	 * untouched.
	 */
	private void resetPeriode(int[] message) {
		forceSumB = 0;
		forceSumF = 0;
		forwardThreshold = false;
		backwardThreshold = false;
		forceSamplesList.clear();
	}

}
