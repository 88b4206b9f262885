/*
 * Computes the right side's share, in percent, of the combined force of two sides. handleSample
 * adds each side's readings above the margin to per-stroke sums. handlePeriod runs at each stroke
 * boundary: it turns those sums into per-side averages, stores the percentage and clears the sums,
 * and value rounds the result.
 */
package com.garlabex.analyze.kayak;

public class BalanceRight {
	double forceSumLeft;
	double forceSumRight;
	long sampleCountLeft;
	long sampleCountRight;
	long strokeCountLeft;
	long strokeCountRight;
	double br;
	private double forceMargin;

	public BalanceRight(double fMargin) {
		forceSumLeft = 0;
		forceSumRight = 0;
		sampleCountLeft = 0;
		sampleCountRight = 0;
		strokeCountLeft = 0;
		strokeCountRight = 0;
		forceMargin = fMargin;
	}

	public void reset(double fMargin) {
		forceSumLeft = 0;
		forceSumRight = 0;
		sampleCountLeft = 0;
		sampleCountRight = 0;
		strokeCountLeft = 0;
		strokeCountRight = 0;
		forceMargin = fMargin;
	}

	public void handleSample(double forceLeft, double forceRight) {
		// Only readings above the margin count, so idle samples do not lower a side's average.
		if (forceLeft > forceMargin) {
			forceSumLeft += forceLeft;
			sampleCountLeft++;
		}
		if (forceRight > forceMargin) {
			forceSumRight += forceRight;
			sampleCountRight++;
		}
	}

	public void handlePeriod() {
		strokeCountLeft++;
		// The first boundary only clears the sums, because samples taken before it do not cover a
		// whole stroke.
		if (strokeCountLeft == 1) {
			forceSumLeft = 0;
			forceSumRight = 0;
			sampleCountLeft = 0;
			sampleCountRight = 0;
		} else {
			double forcePerStrokeLeft = 0;
			double forcePerStrokeRight = 0;
			if (sampleCountLeft > 0)
				forcePerStrokeLeft = forceSumLeft / sampleCountLeft;
			if (sampleCountRight > 0)
				forcePerStrokeRight = forceSumRight / sampleCountRight;
			// Example: a left average of 60 and a right average of 40 give 40 / 100 * 100 = 40.
			br = forcePerStrokeRight
					/ (forcePerStrokeLeft + forcePerStrokeRight) * 100;
			forceSumLeft = 0;
			forceSumRight = 0;
			sampleCountLeft = 0;
			sampleCountRight = 0;
		}
	}

	public int value() {
		return (int) Math.round(br);
	}
}
