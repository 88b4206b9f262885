/*
 * Splits force between two halves of a revolution into a left/right percentage pair. Samples go to
 * handleSample, which sums only positive forward and backward forces. handleHalfPeriode must run
 * at mid-revolution to store the first half's mean forces. handlePeriode then runs at the end and
 * compares those means with the second half's. left() and right() return the rounded percentages
 * from the last period.
 */
package com.garlabex.analyze.pg;

/*
 * Purpose: Calculates Balance values
 */

public class Balance {
	
	/**
	 * Zero or negative readings are not summed but are still counted, so they lower the mean.
	 */
	public void handleSample(double ff, double fb) {
		if (ff>0) forceSumHalfPeriodeF += ff;
		if (fb>0) forceSumHalfPeriodeB += fb;
		sample_count++;
		
	}

	
	double forcePerRevolutionHalfB;
	double forcePerRevolutionHalfF;
	long sample_count;
	double []values = new double[2];
	
	long half_period_count = 0;
	double forceSumHalfPeriodeB=0;
	double forceSumHalfPeriodeF=0;

	public void handleHalfPeriode() {
		half_period_count++;
		if (sample_count>0) {
			forcePerRevolutionHalfF = forceSumHalfPeriodeF / sample_count;
			forcePerRevolutionHalfB = forceSumHalfPeriodeB / sample_count;
		}
		
		forceSumHalfPeriodeF=0;
		forceSumHalfPeriodeB=0;
		sample_count = 0;
		
	}
	public void handlePeriode() {
		half_period_count++; //here it means "periode" count
		if (sample_count>0) {
			double forcePerRevolutionHalf2F = forceSumHalfPeriodeF / sample_count;
			double forcePerRevolutionHalf2B = forceSumHalfPeriodeB / sample_count;
			// use strongest side and calculate opposite according percents
			if (forcePerRevolutionHalfF > forcePerRevolutionHalfB) {
				// Example: a first-half forward mean of 30 and a second-half mean of 10 give
				// values[0] = 100*10/40 = 25 and values[1] = 75; the two add up to 100.
				values[0] = ( 100*forcePerRevolutionHalf2F) / (forcePerRevolutionHalfF + forcePerRevolutionHalf2F );
				values[1] = ( 100*forcePerRevolutionHalfF) / (forcePerRevolutionHalfF + forcePerRevolutionHalf2F );
			} else {
				values[0] = 100*(forcePerRevolutionHalfB) / (forcePerRevolutionHalfB + forcePerRevolutionHalf2B );
				values[1] = 100*(forcePerRevolutionHalf2B) / (forcePerRevolutionHalfB + forcePerRevolutionHalf2B );
			}
			// clamp to 0..100
			if ((values[0] > 100)  && (values[1]<0)) {
				values[0]=100;
				values[1]=0;			
			}
			if ((values[1] > 100)  && (values[0]<0)) {
				values[1]=100;
				values[0]=0;
			}
			
			forceSumHalfPeriodeF=0;
			forceSumHalfPeriodeB=0;
			sample_count = 0;
		}
		
	}

	public void reset() {
		forceSumHalfPeriodeF=0;
		forceSumHalfPeriodeB=0;
		sample_count = 0;
		
	}
	public int left() {
		return (int)Math.round(values[0]);
	}
	public int right() {
		return (int)Math.round(values[1]);
	}
}
