/*
 * Turns each raw sensor sample from a two-sided paddle device into calibrated forces and lengths,
 * detects completed strokes per side, and reports results through a UI Handler and the shared
 * application context. processMessage calibrates the sample and runs a per-side rising/falling
 * length state machine. When a stroke ends it closes the period in the force and balance analysers
 * and publishes their values. A completed left stroke also closes the power period and updates
 * cadence. Every sample is then sent as a message and fed to the analysers for the next stroke.
 * startSession, stopSession and resetSession control the log file and the session flag.
 */
package com.garlabex.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garlabex.analyze.kayak.BalanceLeft;
import com.garlabex.analyze.kayak.BalanceRight;
import com.garlabex.analyze.kayak.ForceLeft;
import com.garlabex.analyze.kayak.ForceRight;
import com.garlabex.analyze.kayak.Power;
import com.garlabex.log.LogSessionWriter;

public class KayakMessageProcessor extends MessageProcessor {

	/**
	 * Static, so it is shared by every instance; a constructor given a null handler keeps the one
	 * set earlier, and the session and sample methods need one to be set.
	 */
	private static Handler callerHandler = null;
	
	private LogSessionWriter logSessionWriter = null;
	
	private double lengthLeft = 0;
	private double deltaLengthLeft = 0;
	private double forceLeft = 0;
	private double lengthRight = 0;
	private double deltaLengthRight = 0;
	private double forceRight = 0;
	private double lengthLeftOld = 0;
	private double lengthRightOld = 0;
	public  boolean periodLeft = false;
	public  boolean periodRight = false; 
	
	double previousSample = -1024;
	
	int j = 0;
	int k = 0;
	
	/**
	 * Starts at 0, so the first left stroke's period is measured from time 0.
	 */
	private int prev_revolution_time;
	
	private boolean check_periode = true;
	
	private int revolutionCount = 0;
	
	private boolean periode = false;
  
	private boolean downFlagL = false;
	private boolean downFlagR = false;
	/**
	 * Sentinels that any real length or force replaces at once, as long as samples stay within
	 * plus or minus 1024.
	 */
	private double lengthMaxL = -1024;
	private double lengthMaxR = -1024;
	private double lengthMinL = 1024;
	private double lengthMinR = 1024;
	private double forceMaxL = -1024;
	private double forceMaxR = -1024;

	Double graphForce;
		
	ForceLeft forceLeftProccesor;
	ForceRight forceRightProccesor;
	Power powerProccesor;
	BalanceLeft balanceLeftProccesor;
	BalanceRight balanceRightProccesor;
	
	WebaContext appContext;
	
	private boolean logSession;
	
	int cadence;
	
	int hbr;
	
	private int sampleDrawCount = 0;
	
	/**
	 * Reads the force margin, force calibration coefficients, length factors and offsets once from
	 * the context; later changes to them in the context are not picked up, except that
	 * resetSession re-reads the force margin.
	 */
	public KayakMessageProcessor(Context context, Handler uiHandler) {
		super();
		this.appContext = (WebaContext) context; 
		this.logSession = appContext.logSession();
		this.logSessionWriter = new LogSessionWriter(context, false);
		if(uiHandler != null)
			callerHandler = uiHandler;
		
		forceLeftProccesor = new ForceLeft(appContext.getForceMargin());
		forceRightProccesor = new ForceRight(appContext.getForceMargin());
		powerProccesor = new Power();
		balanceLeftProccesor = new BalanceLeft(appContext.getForceMargin());
		balanceRightProccesor = new BalanceRight(appContext.getForceMargin());
		cadence = 0;
		
		kFAa = appContext.getkFAa();
		kFAb = appContext.getkFAb();
		kFAc = appContext.getkFAc();
		
		kFBa = appContext.getkFBa();
		kFBb = appContext.getkFBb();
		kFBc = appContext.getkFBc();
		
		kLA = appContext.getKLA();
		kLB = appContext.getKLB();
		
		// Offsets are cut to short, so values outside the short range wrap around.
		oFA = (short)appContext.getOFA();
		oFB = (short)appContext.getOFB();
	}
	
	@Override
	public void startSession() {
		// The logging setting is read again at each start, so a change made after construction
		// takes effect here.
		logSession = appContext.logSession();
		this.sessionInProgress = true;
		if(logSession)
			logSessionWriter.openSession(appContext.getLogFilePath());
		
		// Sent whether or not logging is enabled.
		Message msg_read = callerHandler.obtainMessage(SESSION_START);
        callerHandler.sendMessage(msg_read);
	}
	
	@Override
	public void resetSession() {
		// A logged session that is still open is closed before the flag is cleared.
		if(this.sessionInProgress && logSession)
			logSessionWriter.closeSession();
		this.sessionInProgress = false;
		cadence = 0;
		
		forceLeftProccesor.reset(appContext.getForceMargin());
		forceRightProccesor.reset(appContext.getForceMargin());
		powerProccesor.reset();
	}
	
	@Override
	public void stopSession() {
		// Only an active session closes the log; SESSION_END is sent in either case.
		if(this.sessionInProgress){
			this.sessionInProgress = false;
			if(logSession)
				logSessionWriter.closeSession();
		}
		Message msg_read = callerHandler.obtainMessage(SESSION_END);
        callerHandler.sendMessage(msg_read);
	}
	
	@Override
	public void processMessage(int[] readMessage) {
		
		// Expects at least six entries: 0 is a time stamp, 1 and 3 are raw forces A and B, 2 and 4
		// raw lengths A and B, 5 heart rate; a zero heart rate keeps the last non-zero value.
		if(readMessage[5]!=0)
		{
			hbr = readMessage[5];
		}
		
			// Quadratic calibration a*x*x + b*x + c, written in nested form.
			forceLeft = readMessage[1] * (kFAa * readMessage[1] + kFAb) + kFAc;
			forceRight = readMessage[3] * (kFBa * readMessage[3] + kFBb) + kFBc;

			// Subtracts the calibration curve at the offset, so a raw reading equal to the offset
			// gives zero force; with a=0, b=2, c=1 and offset 10, raw 15 gives 31 - 21 = 10.
			if (oFA != 0) {
				forceLeft -= (kFAa * oFA * oFA + kFAb * oFA + kFAc);
			}

			if (oFB != 0) {
				forceRight -= (kFBa * oFB * oFB + kFBb * oFB + kFBc);
			}

			// Lengths are linear in the raw value; each delta is the change from the previous
			// sample, and the first sample's delta is its whole length because the old values
			// start at 0.
			lengthLeft = kLA * readMessage[2];
			lengthRight = kLB * readMessage[4];
			
			deltaLengthLeft = lengthLeft - lengthLeftOld;
			deltaLengthRight = lengthRight - lengthRightOld;
			
			lengthLeftOld = lengthLeft;
			lengthRightOld = lengthRight;

			// -------------------------------------------------------------------------------------
			// Vertical Down Handling
			// -------------------------------------------------------------------------------------
			
			if(downFlagL)
			{	
				// Falling phase: track the lowest length, and end the stroke once the length
				// climbs back by the length margin times kLA; both sides are cut to hundredths, so
				// with margin 5, kLA 1 and minimum 20.004, a length of 25.001 counts (2500 >=
				// 2500).
				if(lengthLeft < lengthMinL)
				{
					lengthMinL = lengthLeft;
				}
				
				else if ((int) (lengthLeft * 100.0) >= (int) ((lengthMinL + appContext.getLengthMargin() * kLA) * 100.0))
				{
					downFlagL = false;
					lengthMaxL = -1024;
					forceMaxL = -1024;
					
					// A left stroke also closes the balance periods for both sides; a right stroke
					// only closes the right force period.
					forceLeftProccesor.handlePeriod();
					balanceLeftProccesor.handlePeriod();
					balanceRightProccesor.handlePeriod();
					
					appContext.setForcePerRevolutionA(forceLeftProccesor.perStrokeLeft());
					appContext.setForceAverageA(forceLeftProccesor.averageLeft());
					appContext.setBalanceLeft(balanceLeftProccesor.value());
					appContext.setBalanceRight(balanceRightProccesor.value());

					// Sends READ_PERIOD once the new left values are in the context; a left stroke
					// sends a second READ_PERIOD further down.
					Message msg_read = callerHandler.obtainMessage(READ_PERIOD);
	        		
	        		Bundle bundle = new Bundle();
	        		bundle.putBoolean("valid_revolution", true);
	            	msg_read.setData(bundle);
	                
	                callerHandler.sendMessage(msg_read);
	                
	                periodLeft = true;
				}
			}
			else
			{
				// Rising phase: force peak is only sampled on samples that set a new length
				// maximum.
				if(lengthLeft > lengthMaxL)
				{
					lengthMaxL = lengthLeft;
					if(forceLeft > forceMaxL)
						forceMaxL = forceLeft;
				}
				
				else if(lengthLeft <= (lengthMaxL - appContext.getLengthMargin() * kLA))
				{
					// A drop of the length margin below the maximum enters the falling phase only
					// if the force peak exceeded the force margin; otherwise the maximum is
					// dropped, and the next sample starts a fresh rise.
					if(forceMaxL > appContext.getForceMargin())
					{
						downFlagL = true;
						lengthMinL = 1024;
						forceMaxL = -1024;
					}
					else
						lengthMaxL = -1024;
				}
			}
			
			// Mirrors the left state machine using kLB and the B readings.
			if(downFlagR)
			{			
				if(lengthRight < lengthMinR)
				{
					lengthMinR = lengthRight;
				}
				
				else if ((int) (lengthRight * 100.0) >= (int) ((lengthMinR + appContext.getLengthMargin() * kLB) * 100.0))
				{
					downFlagR = false;
					lengthMaxR = -1024;
					forceMaxR = -1024;
					
					forceRightProccesor.handlePeriod();
					
					appContext.setForcePerRevolutionB(forceRightProccesor.perStrokeRight());
					appContext.setForceAverageB(forceRightProccesor.averageRight());

					Message msg_read = callerHandler.obtainMessage(READ_PERIOD);
	        		
	        		Bundle bundle = new Bundle();
	        		bundle.putBoolean("valid_revolution", true);
	            	msg_read.setData(bundle);
	                
	                callerHandler.sendMessage(msg_read);
	                
	                periodRight = true;					
				}
			}
			else
			{
				if(lengthRight > lengthMaxR)
				{
					lengthMaxR = lengthRight;
					if(forceRight > forceMaxR)
						forceMaxR = forceRight;
				}
				
				else if(lengthRight <= (lengthMaxR - appContext.getLengthMargin() * kLB))
				{
					if(forceMaxR > appContext.getForceMargin())
					{
						downFlagR = true;
						lengthMinR = 1024;
						forceMaxR = -1024;
					}
					else
						lengthMaxR = -1024;						
				}
			}

			// -------------------------------------------------------------------------------------
			// end Vertical Down Handling
			// -------------------------------------------------------------------------------------
			
			if(periodLeft) {			
				periode = true;
				
				// Power and cadence are computed only on left strokes, using the sample time minus
				// one.
				powerProccesor.handlePeriod(readMessage[0]-1);
				
				// Cadence is 6000 divided by the period, scaled by cadence_multiplier; a period of
				// 150 with multiplier 1 gives 40. A zero period leaves the previous cadence.
				int revolution_period = readMessage[0]-1 - prev_revolution_time;
			
				if(revolution_period!=0){
					cadence = (int) (6000.0 / revolution_period * cadence_multiplier);
				}
	        	
				prev_revolution_time = readMessage[0]-1;
				
				appContext.setPowerPerRevolution(powerProccesor.perStroke());
				appContext.setPowerAverage(powerProccesor.average());
				appContext.setCadence(cadence);
				// The heart rate reaches the context only when a left stroke completes.
				appContext.setHbr(hbr);
           
				Message msg_read = callerHandler.obtainMessage(READ_PERIOD);
        		
        		Bundle bundle = new Bundle();
        		bundle.putBoolean("valid_revolution", true);
            	msg_read.setData(bundle);
                
                callerHandler.sendMessage(msg_read);
			}
			
			
			// Carries the stroke flags for this sample, so the receiver sees each flag set for
			// exactly one sample.
			Message msg_read = callerHandler.obtainMessage(READ_SAMPLE_KAYAK);
    		
    		Bundle bundle = new Bundle();
    		bundle.putDouble("lengthLeft", lengthLeft);
    		bundle.putDouble("lengthRight", lengthRight);
    		bundle.putDouble("forceLeft", forceLeft);
    		bundle.putDouble("forceRight", forceRight);
    		bundle.putBoolean("periodRight", periodRight);
    		bundle.putBoolean("periodLeft", periodLeft);
        	msg_read.setData(bundle);
            
            callerHandler.sendMessage(msg_read);
            
            // Flags are cleared only after the message is built, since the Bundle copied their
            // values.
            periode = false;
			periodRight = false;
			periodLeft = false;
			
			// Samples are fed after handlePeriod, so the sample that ends a stroke counts toward
			// the next one.
			forceLeftProccesor.handleSample(forceLeft);
			forceRightProccesor.handleSample(forceRight);
			
			powerProccesor.handleSample(forceLeft, forceRight, deltaLengthLeft, deltaLengthRight);
			
			balanceLeftProccesor.handleSample(forceLeft, forceRight);
			balanceRightProccesor.handleSample(forceLeft, forceRight);
			
			// Logs the raw array only while a session is active and logging was on at start.
			if(sessionInProgress && logSession)	
				logSessionWriter.writeBulk(readMessage);
			
	}

    @Override
    public boolean isSessionInProgress() {
    	return sessionInProgress;
    }
	
}
