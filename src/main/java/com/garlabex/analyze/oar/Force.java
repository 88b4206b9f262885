/*
 * Averages one oar's force over samples above a margin, both per stroke and for the session.
 * handleSample accumulates the readings. At each stroke boundary, handlePeriod computes both
 * averages and clears only the stroke sums, and the getters scale by the multiplier before
 * rounding.
 */
package com.garlabex.analyze.oar;

public class Force {
	double fa;
	double fps;
	double forceMargin;
	double multiplier;

	double sessionForceSum;
	double forceSum;
	long sessionSampleCount;
	long sampleCount;
	long periodCount;
	double forcePerRevolution;

	public void reset(double fMargin, short mult) {
		sessionForceSum = 0;
		forceSum = 0;
		sessionSampleCount = 0;
		sampleCount = 0;
		periodCount = 0;
		forcePerRevolution = 0;
		forceMargin = fMargin;
		multiplier = mult;
	}

	public Force(double fMargin, short mult) {
		sessionForceSum = 0;
		forceSum = 0;
		sessionSampleCount = 0;
		sampleCount = 0;
		periodCount = 0;
		forcePerRevolution = 0;
		forceMargin = fMargin;
		multiplier = mult;
	}

	public void handleSample(double force) {

		if(force > forceMargin){
			sampleCount++;
			sessionSampleCount++;
			forceSum += force;
			sessionForceSum += force;
		}
	}

	public void handlePeriod() {
		periodCount++;

		// The first boundary drops every sample taken before a full stroke began, including the
		// session ones.
		if (periodCount == 1) {
			forceSum = 0;
			sessionForceSum = 0;
			sampleCount = 0;
			sessionSampleCount = 0;
		} else {
			if(sampleCount>0)
				fps = forceSum / sampleCount;
			else fps = 0;
			if(sessionSampleCount>0)
				fa = sessionForceSum / sessionSampleCount;
			else fa = 0;
			forceSum = 0;
			sampleCount = 0;
		}
	}

	/**
	 * Example: stroke readings 20 and 30 above the margin give fps 25, and a multiplier of 2
	 * returns 50.
	 */
	public long perStrokeValue() {
		return Math.round(multiplier * fps);
	}

	public long average() {
		return Math.round(multiplier * fa);
	}
}
