/*
 * Tracks one side's force. handleSample adds readings above the margin to both a per-stroke sum
 * and a session sum. At each stroke boundary, handlePeriod stores the per-stroke average and the
 * session average, then clears the stroke sum.
 */
package com.garlabex.analyze.kayak;

public class ForceLeft {
	private double fpsl;
	private double fal;

	private double forceLeftSum;
	private double forceLeftSessionSum;
	private int strokeCount;
	private int sampleCount;
	private int sampleCountSession;
	private double forceMargin;

	public ForceLeft(double fMargin) {
		fpsl = 0;
		fal = 0;
		strokeCount = 0;
		sampleCount = 0;
		sampleCountSession = 0;
		forceMargin = fMargin;

		forceLeftSum = 0;
		forceLeftSessionSum = 0;
	}

	public void reset(double fMargin) {
		fpsl = 0;
		fal = 0;
		strokeCount = 0;
		sampleCount = 0;
		sampleCountSession = 0;
		forceMargin = fMargin;

		forceLeftSum = 0;
		forceLeftSessionSum = 0;
	}

	public void handleSample(double forceLeft) {
		if (forceLeft > forceMargin) {
			forceLeftSum += forceLeft;
			forceLeftSessionSum += forceLeft;
			sampleCount++;
		}
		// The session count includes every sample, even those under the margin, so averageLeft is
		// lowered by idle samples while perStrokeLeft is not.
		sampleCountSession++;
	}

	public void handlePeriod() {
		strokeCount++;
		if (strokeCount == 1)
			forceLeftSum = 0;
		else {
			fpsl = forceLeftSum / sampleCount;
			fal = forceLeftSessionSum / sampleCountSession;
		}
		forceLeftSum = 0;
		sampleCount = 0;
	}

	public long perStrokeLeft() {
		return Math.round(fpsl);
	}

	public long averageLeft() {
		return Math.round(fal);
	}
}
