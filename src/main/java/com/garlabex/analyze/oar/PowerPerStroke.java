/*
 * Estimates oar power for each stroke. handleSample accumulates work as forward arc length times
 * positive force. handlePeriod divides the stroke's work by the time since the previous boundary
 * and then clears the work.
 */
package com.garlabex.analyze.oar;

public class PowerPerStroke {
	double oarLength;
	double angleOld;
	double deltaLength;
	double work;
	int periodCount;
	double cur_time;
	double last_time;
	double last_time_hist;
	double m_dDeltaTime;
	double pps;
	double multiplier;

	public PowerPerStroke(double rad, short mult) {
		angleOld = 0;
		deltaLength = 0;
		oarLength = rad;
		multiplier = mult;
		work = 0;
		periodCount = 0;
		cur_time = 0;
		last_time = 0;
		last_time_hist = 0;
		m_dDeltaTime = 0;
	}

	public void reset(double rad, short mult) {
		angleOld = 0;
		deltaLength = 0;
		oarLength = rad;
		multiplier = mult;
		work = 0;
		periodCount = 0;
		cur_time = 0;
		last_time = 0;
		last_time_hist = 0;
		m_dDeltaTime = 0;
	}

	public void handleSample(double force, double angle, long time) {
		deltaLength = (angle - angleOld) * Math.PI / 180 * oarLength;
		if ((angle > angleOld) && (force > 0))
			work += deltaLength * force;

		angleOld = angle;
		cur_time = time;
	}

	public void handlePeriod(boolean correction) {
		// The first boundary only sets the start time and drops work gathered before it.
		if (periodCount == 0) {
			work = 0;
			last_time_hist = cur_time;
			periodCount++;
		} else {
			if (work < 0)
				work = 0;
			periodCount++;
			last_time = cur_time;

			m_dDeltaTime = last_time - last_time_hist;
			// Moving the start to the current time makes the next interval cover just the next
			// stroke.
			last_time_hist = cur_time;
			if (m_dDeltaTime != 0) {
				// Example: work 50 over a span of 200 gives 50 / 2 = 25.
				pps = work / (m_dDeltaTime / 100);
			}
			work = 0;
		}
	}

	public long perStroke() {
		return Math.round(pps * multiplier);
	}

}
