/*
 * Tracks one side's force. handleSample adds readings above the margin to both a per-stroke sum
 * and a session sum. At each stroke boundary, handlePeriod stores the per-stroke average and the
 * session average, then clears the stroke sum.
 */
package com.garlabex.analyze.kayak;

public class ForceRight {
	private double fpsr;
	private double far;

	private double forceRightSum;
	private double forceRightSessionSum;
	private int strokeCount;
	private int sampleCount;
	private int sampleCountSession;
	private double forceMargin;

	public ForceRight(double fMargin) {
		fpsr = 0;
		far = 0;
		strokeCount = 0;
		sampleCount = 0;
		sampleCountSession = 0;
		forceMargin = fMargin;

		forceRightSum = 0;
		forceRightSessionSum = 0;
	}

	public void reset(double fMargin) {
		fpsr = 0;
		far = 0;
		strokeCount = 0;
		sampleCount = 0;
		sampleCountSession = 0;
		forceMargin = fMargin;

		forceRightSum = 0;
		forceRightSessionSum = 0;
	}

	public void handleSample(double forceRight) {
		if (forceRight > forceMargin) {
			forceRightSum += forceRight;
			forceRightSessionSum += forceRight;
			sampleCount++;
		}
		// The session count includes every sample, even those under the margin, so averageRight is
		// lowered by idle samples while perStrokeRight is not.
		sampleCountSession++;
	}

	public void handlePeriod() {
		strokeCount++;
		if (strokeCount == 1)
			forceRightSum = 0;
		else {
			fpsr = forceRightSum / sampleCount;
			far = forceRightSessionSum / sampleCountSession;
		}
		forceRightSum = 0;
		sampleCount = 0;
	}

	public long perStrokeRight() {
		return Math.round(fpsr);
	}

	public long averageRight() {
		return Math.round(far);
	}
}
