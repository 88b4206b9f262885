package com.garlabex.analyze.pg;

/*
 * Purpose: calculates the per sample per revolution power
 */

public class Power {
	long endTime = 0;
	long startTime = 0;
	double forceSum = 0;
	long sampleCount = 0;
	long periodeCount = 0;	
	double powerPerRevolutionSum = 0;
	double []values = new double[2];
	boolean first = true;
	long currentTime = 0;
	long real_time = 0; // calculate time directly
	double workSum = 0; // work = tau x phi
	

	public void handleSample(double ff, double fb, long time) {
		sampleCount ++;
		forceSum += ff + fb;
		currentTime = time;
		// The first sample ever starts the timing of the first period.
		if (first) {
			first = false;
			startTime = currentTime ;
		}
	}
 

	public void handlePeriod(double radius) {
		
		periodeCount++;
		endTime = currentTime;
		double m_revolutionTime = endTime - startTime;
		startTime = currentTime;		
		real_time = (long)(real_time + m_revolutionTime);
		// Mean force times one circumference (2*pi*radius) gives the work for one revolution; a
		// period without samples adds no work.
		double work = sampleCount == 0 ? 0 : ( forceSum/ sampleCount)* 2.0 * Math.PI * radius;
		workSum += work;
		if (m_revolutionTime!=0) {
			// Example: an elapsed time of 200 gives a divisor of 2.0. Zero elapsed time leaves the
			// previous values.
			values[0] = work/(m_revolutionTime/100.0);
			values[1] = workSum/(real_time/100.0);
		}
		sampleCount = 0;
		forceSum = 0;
	}
	
	public void reset() {
		sampleCount = 0;
		forceSum = 0;
		// Restarts timing at the last sample seen.
		startTime = currentTime;
	}
	
	public long perRevolution(){
		return Math.round( values[0] );
	}
	public long  average(){
		return Math.round(values[1]);
	}
}
