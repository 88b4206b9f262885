/*
 * Estimates average and per-stroke power from two sides' force and travel. handleSample adds force
 * times positive travel to session and per-stroke work sums. handlePeriod is called at each stroke
 * boundary with a timestamp: it divides session work by the time since the first boundary, and
 * stroke work by the time since the previous boundary.
 */
package com.garlabex.analyze.kayak;

public class Power {
	private double pa;
	private double pps;

	private double workLSessionSum;
	private double workRSessionSum;
	private double workSessionSum;
	private double workStrokeSum;
	private double workRStrokeSum;
	private double workLStrokeSum;
	private int strokeCount;
	private long lastTime;
	private long lastTimeHist;
	private int sampleCount;

	public Power() {
		pa = 0;
		pps = 0;
		strokeCount = 0;
		workLSessionSum = 0;
		workRSessionSum = 0;
		lastTime = 0;
		lastTimeHist = 0;
		workRStrokeSum = 0;
		workLStrokeSum = 0;
	}

	public void reset() {
		pa = 0;
		pps = 0;
		strokeCount = 0;
		workLSessionSum = 0;
		workRSessionSum = 0;
		lastTime = 0;
		lastTimeHist = 0;
		workRStrokeSum = 0;
		workLStrokeSum = 0;
	}

	public void handleSample(double forceLeft, double forceRight,
			double deltaLengthLeft, double deltaLengthRight) {
		sampleCount++;
		// Only forward travel adds work, so return motion is ignored.
		if (deltaLengthLeft > 0) {
			workLSessionSum += forceLeft * deltaLengthLeft;
			workLStrokeSum += forceLeft * deltaLengthLeft;
		}
		if (deltaLengthRight > 0) {
			workRSessionSum += forceRight * deltaLengthRight;
			workRStrokeSum += forceRight * deltaLengthRight;
		}
		workSessionSum = workLSessionSum + workRSessionSum;
		workStrokeSum = workLStrokeSum + workRStrokeSum;
	}

	public void handlePeriod(long time) {
		long deltaTime;
		long deltaTimeStroke;

		strokeCount++;

		// The first boundary fixes the time origin for both intervals and discards work gathered
		// before it.
		if (strokeCount == 1) {
			lastTimeHist = time;
			lastTime = time;
			workLSessionSum = 0;
			workRSessionSum = 0;
			workLStrokeSum = 0;
			workRStrokeSum = 0;
		} else {
			deltaTime = time - lastTimeHist;
			deltaTimeStroke = time - lastTime;
			lastTime = time;
			if (deltaTime != 0) {
				pa = workSessionSum / deltaTime;
				// linear correction applied only within the 30..250 range
				if (pa > 30 && pa < 250) {
					// Example: pa 100 becomes 100 + 7.49 - 19.217 = 88.273, which average reports
					// as 88.
					pa = pa + 0.0749 * pa - 19.217;
				}
			}
			if (deltaTimeStroke != 0) {
				pps = workStrokeSum / deltaTimeStroke;
				if (pps > 30 && pps < 250) {
					pps = pps + 0.0749 * pps - 19.217;
				}
			}
			// Only the stroke sums are cleared, so the session sums keep growing for the average.
			workLStrokeSum = 0;
			workRStrokeSum = 0;
		}

		sampleCount = 0;
	}

	public long average() {
		return Math.round(pa);
	}

	public long perStroke() {
		return Math.round(pps);
	}
}
