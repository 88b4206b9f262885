/*
 * Averages backward force samples. handlePeriod stores the mean of the current period in values[0]
 * and the mean over all periods so far in values[1]. reset clears only the current period, not the
 * running totals.
 */
package com.garlabex.analyze.pg;

/*
 * Purpose: calculates the backward force
 */


public class ForceBackward {
	double forceSumB = 0;
	long sampleCount = 0;
	long validSampleCount = 0;
	double forcePerRevolutionSumB = 0;
	double []values = new double[2];
	public void handleSample(double fb) {
		sampleCount++;
		forceSumB += fb;
	}
	public void handlePeriod() {
		forcePerRevolutionSumB += forceSumB;
		validSampleCount+=sampleCount;
		values[0] = 
			 (forceSumB/sampleCount);
		values[1] = (forcePerRevolutionSumB/validSampleCount);
		sampleCount = 0;
		forceSumB = 0;
	}
	public void reset() {
		sampleCount = 0;
		forceSumB = 0;
	}

	public long perRevolutionBackwardValue() {
		return   Math.round(values[0]);
	}
	
	public long averageBackward() {
			return   Math.round(values[1]);
	}
}
