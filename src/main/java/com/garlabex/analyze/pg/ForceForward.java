/*
 * Averages forward force the same way: values[0] holds the mean of the period just closed and
 * values[1] the mean over every sample since creation. reset drops only the unfinished period.
 */
package com.garlabex.analyze.pg;

/*
 * Purpose: calculates forward force
 */

public class ForceForward {
	double forceSumF = 0;
	long sampleCount = 0;
	long validSampleCount = 0;
	double forcePerRevolutionSumF = 0;
	double []values = new double[2];
	public void handleSample(double ff) {
		sampleCount++;
		forceSumF += ff;
	}
	public void handlePeriod() {
		forcePerRevolutionSumF += forceSumF;
		validSampleCount+= sampleCount;
		values[0] = (forceSumF/sampleCount);
		values[1] = (forcePerRevolutionSumF/validSampleCount);
		sampleCount = 0;
		forceSumF = 0;
	}
	public void reset() {
		sampleCount = 0;
		forceSumF = 0;
	}

	public long perRevolutionForwardValue() {
		return Math.round(values[0]);
	}
	
	public long averageForward() {
		return Math.round(values[1]);
	}
	
}
