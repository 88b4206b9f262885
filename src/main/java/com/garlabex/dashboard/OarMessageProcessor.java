package com.garlabex.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garlabex.analyze.oar.Force;
import com.garlabex.analyze.oar.PowerAverage;
import com.garlabex.analyze.oar.PowerPerStroke;
import com.garlabex.log.LogSessionWriter;

/**
* Message processor class for oar data collecting device. This device emulation is specific and
* it needs a different approach for extracting data from an incoming message.
* Extends {@link MessageProcessor} and implements all its abstract methods.
*/
public class OarMessageProcessor extends MessageProcessor{
		// common objects
		private LogSessionWriter logSessionWriter = null;			// log session writer object
		/**
		 * Static, so a null handler passed to a later constructor keeps the one set by an earlier
		 * instance.
		 */
		private static Handler callerHandler;						// handler for passing data to the UI
		WebaContext appContext;										// application context
	
		// processing variables		
		private double forceVal;									// currently processed force value
		private boolean up = false;									// position of the cable, true if cable moves left side and vice versa
		private boolean start = false;								// if initialized or not
		Double graphForce;											// force on graph
		double angle = 0;											// length on graph
		int hbr;													// heart rate value
		private int prev_revolution_time;							// storing time elapsed of previous reading
		// analyzed values
		Force force;
		PowerAverage powerAverage;
		PowerPerStroke powerPerStroke;
		int cadence;												// cadence value
		private boolean doCorrection;								// flag which indicates if correction of calculation should be applied
		private boolean logSession;									// flag which indicates if logging of session should be applied (specified in settings)	
			
		// //////////////////////////////////////
		// oar specific members and constants
		// /////////////////////////////////////
		private final int DEAD_ZONE_MARGIN = 10;					// acceptable deviation for value of cable counter
		private final int speedThresholdUp = 750;					// threshold value for indication of cable direction
		private final int speedThresholdDown = 250;					// threshold value for indication of cable direction
		/**
		 * -1024 marks that no previous sample exists; the first message only primes it.
		 */
		double previousSample = -1024;								// for calculating slope of data
		/**
		 * Messages counted since the last full (j) and half (k) crossing; either one reaching 50
		 * re-arms crossing detection.
		 */
		int j = 0;
		int k = 0;
		private boolean check_periode = true;						// for processing limiting
		
		// variables for half and whole revolution indication, needed for updating graphs
		private int revolutionCount = 0;
		private boolean half_periode = false;
		private boolean periode = false;
		
	/************************************************************* CONSTRUCTOR
	 * Constructor for OarMessageProcessor object. Sets up connected device specific
	 * calibration values. Initializes force, power and other algorithms used for
	 * algorithms which apply on incoming messages.
	**/
	public OarMessageProcessor (Context context, Handler callerHand) {
		// initializing application context
		appContext = (WebaContext) context;
		logSession = appContext.logSession();
		logSessionWriter = new LogSessionWriter(context, true);		// log session writer initialization
		if (callerHand != null)
			callerHandler = callerHand;
		force = new Force(appContext.getForceMargin(), appContext.getBoatMultiplier());
		powerAverage = new PowerAverage(appContext.getRadius(), appContext.getBoatMultiplier());
		powerPerStroke = new PowerPerStroke(appContext.getRadius(), appContext.getBoatMultiplier());
		cadence = 0;
		
		doCorrection = appContext.doCorrection();
		kFAa = appContext.getkFAa();	// calibration
		kFAb = appContext.getkFAb();	// constants
		kFBa = appContext.getkFBa();	// for current
		kFBb = appContext.getkFBb();	// device
		kLA = appContext.getKLA();		//
		kLB = appContext.getKLB();		//
		oFA = (short) appContext.getOFA(); //
		oFB = (short) appContext.getOFB(); //
		// Publishes the analyzers' initial values to the context so the display has values before
		// the first revolution.
		setAnalyzedValues();
	}
	/**************************************************************** MESSAGE PROCESSING
	 * Method handles incoming messages. Different operations are executed depending on the current
	 * position of the cable, which is determined through the value on the cable counter, so proper
	 * threshold values must be established.
	 **/
	@Override
	public void processMessage(int[] readMessage) {
		// The raw force of this message becomes the new offset and the session is stopped first;
		// unless that raw value is 0, this same sample then computes to zero force.
		if (appContext.waitForOffset) {				// force curve offset calibration
			stopSession();
			appContext.setOFA(readMessage[1]);
			oFA = (short) readMessage[1];
			Log.d("OFFSET ", "Offset: " + oFA);
			appContext.waitForOffset = false;
			WebaContext.stopCalibration();
		}
		// With an offset the intercept cancels: kFAa 2, kFAb 5, raw 110, offset 100 gives 225 -
		// 205 = 20, i.e. kFAa*(raw - offset). A zero offset leaves kFAb in the value.
		forceVal = kFAa*readMessage[1] + kFAb; // force value corrected by calibration constants
		if (oFA != 0)
			forceVal -= kFAa*oFA + kFAb;
		if (start)
			sumAngle(readMessage);
		else
			start = true;
			if (previousSample == -1024) {
				previousSample = readMessage[2];
			} else {
				j++;
				k++;
				// Only exact equality re-arms, so a counter already past 50 re-arms nothing until
				// its own crossing resets it.
				if ((j == 50) || (k == 50)) // assume that rotation of the roller never can be 
												// done so fast (in the time more than
												// 50 readmessages are received
					check_periode = true;			// so we can reset flags, and detected 
												// rotation faster
				if (readMessage[2] < speedThresholdUp && previousSample >= speedThresholdUp && check_periode) {				
					// A fall through 750 is the full revolution on boat side 1 and the half
					// revolution on the other side; the rise through 250 below is the opposite.
					if (appContext.boat_side == 1) {
						up = true;
						handleRevolution(readMessage);
						periode = true;
						check_periode = false;
						j = 0;
					} else {
						up = false;
						check_periode = false;
						half_periode = true;
						k = 0;
					}
				}
				if (readMessage[2] > speedThresholdDown && previousSample <= speedThresholdDown && check_periode) {
					if (appContext.boat_side == 1) {
						up = false;
						check_periode = false;
						half_periode = true;
						k = 0;
					} else {
						up = true;
						handleRevolution(readMessage);
						periode = true;
						check_periode = false;
						j = 0;
					}
				}
				previousSample = readMessage[2];
			}
		force.handleSample(forceVal);			// handle force
		powerAverage.handleSample(forceVal, angle, readMessage[0]);
		powerPerStroke.handleSample(forceVal, angle, readMessage[0]);
		// A zero heart rate field keeps the last known value.
		if (readMessage[5] != 0) {
			hbr = readMessage[5];
		}
		// send data to graphs
		Message msg_read = callerHandler.obtainMessage(READ_SAMPLE_OAR);
		Bundle b1 = new Bundle();
		b1.putDouble("lengthLeft", angle);
		b1.putDouble("forceLeft", forceVal);
		b1.putBoolean("periodRight", half_periode);
		b1.putBoolean("periodLeft", periode);
		// The period flags are one-shot: each crossing is reported in exactly one sample message.
		periode = false;
		half_periode = false;
		msg_read.setData(b1);
		callerHandler.sendMessage(msg_read);
		
		// Raw messages are written only while a session runs and logging was enabled at the last
		// start or at construction.
		if (sessionInProgress && logSession) {
			logSessionWriter.writeBulk(readMessage);
		}
	}
	/*************************************************************** METHODS FOR SESSION INITIALIZATION
	 * Method starts new session, calls {@link LogSessionWriter} method (needed when
	 * recording of session is on), and send message for ui init.
	 */
	@Override
	public void startSession() {
		// The logging setting is re-read on each start, so a changed setting applies from the next
		// session.
		logSession = appContext.logSession();
		sessionInProgress = true;
		appContext.startSession();
		if (logSession)
			logSessionWriter.openSession(appContext.getLogFilePath());
		Message msg_read = callerHandler.obtainMessage(SESSION_START);
		callerHandler.sendMessage(msg_read);
	}
	
	/******************************************************** METHOD FOR SESSION RESET
	 * Reset the whole session, current values are reset. Each analyze algorithm must be initialized after reset.
	 */
	@Override
	public void resetSession() {
		doCorrection = appContext.doCorrection();
		// A logged session that is still open is closed, but no message is sent here; the
		// analyzers are rebuilt with the current settings.
		if (sessionInProgress && logSession) {
			logSessionWriter.closeSession();
		}
		sessionInProgress = false;
		cadence = 0;
		force.reset(appContext.getForceMargin(), appContext.getBoatMultiplier());
		powerPerStroke.reset(appContext.getRadius(), appContext.getBoatMultiplier());
		powerAverage.reset(appContext.getRadius(), appContext.getBoatMultiplier());
	}
	
	/**
	 * Method for stopping session. 
	 */
	@Override
	public void stopSession() {	
		// The log is closed only if this session opened it; SESSION_END is sent even when no
		// session was running.
		if (sessionInProgress && logSession) {
			logSessionWriter.closeSession();
		}
		Message msg_read = callerHandler.obtainMessage(SESSION_END);
		callerHandler.sendMessage(msg_read);
		sessionInProgress = false;
	}

	@Override
	public boolean isSessionInProgress() {
		return sessionInProgress;
	}

	/********************************************************************* REVOLUTION HANDLING
	 * Method for handling period of cable rotation. It logs speed values.
	 * It calculates cadence, calls three analyze classes ({@link PowerAverage}, {@link PowerPerStroke},
	 * and {@link Force}) and update all the values.
	**/
	public void handleRevolution(int[] readMessage) {
		revolutionCount++;
		logSessionWriter.logSpeed(appContext.getVelocity(), appContext.getDistance(), readMessage[0], appContext.plat, appContext.plon);
		// readMessage[0] is the sample time; a period of 200 gives cadence 6000/200 = 30. A zero
		// period keeps the previous cadence, and the first revolution is measured from time 0.
		int revolution_period = readMessage[0] - prev_revolution_time;
		if (revolution_period != 0)
			cadence = 6000 / (revolution_period);
		
		// The analyzers close their period before setAnalyzedValues, so the context receives the
		// values of the revolution just finished.
		powerPerStroke.handlePeriod(doCorrection);
		powerAverage.handlePeriod();
		force.handlePeriod();
		
		prev_revolution_time = readMessage[0];
		// Length starts again from zero for the next revolution.
		angle = 0;
		setAnalyzedValues();
		
		// set field values
		Message msg_read = callerHandler.obtainMessage(READ_PERIOD);
    	Bundle b1 = new Bundle();
		b1.putBoolean("valid_revolution", true);
		msg_read.setData(b1);
		callerHandler.sendMessage(msg_read);
	}
	/************************************************************ DISPLACEMENT CALCULATION
	 * Method for calculation of the cable length on a graph.
	 * Algorithm calculates new length values depending of the cable direction and current
	 * counter value, ignoring values within the dead zone.
	**/
	private void sumAngle(int[] readMessage) {
		// kFBa and kFBb act here as the counters' rest values; readings within 10 of them count as
		// no movement. With kFBa 500 and kLA 0.1, a reading of 520 adds 2.0 and 505 adds nothing.
		if(up) {
			if(readMessage[3] > (kFBa+DEAD_ZONE_MARGIN) || readMessage[3] < (kFBa-DEAD_ZONE_MARGIN)) {
				angle = angle + (readMessage[3] - kFBa) * kLA;
			}	
		} else {
			if(readMessage[4] > (kFBb+DEAD_ZONE_MARGIN) || readMessage[4] < (kFBb-DEAD_ZONE_MARGIN)) {
				// On the other boat side the return stroke's length is negated.
				if (appContext.boat_side == 1)
					angle = angle + (readMessage[4] - kFBb) * kLB;
				else
					angle = angle + -(readMessage[4] - kFBb) * kLB;
			}
		}
	}
	/****************************************************************************************
	 * Save analyzed values in {@link WebaContext}.
	**/
	private void setAnalyzedValues() {
		appContext.setForcePerRevolutionA(force.perStrokeValue());
		appContext.setForceAverageA(force.average());
		appContext.setPowerPerRevolution(powerPerStroke.perStroke());
		appContext.setPowerAverage(powerAverage.average());
		appContext.setCadence(cadence);
		appContext.setHbr(hbr);		
	}
}
