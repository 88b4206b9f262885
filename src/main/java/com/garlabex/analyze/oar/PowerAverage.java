/*
 * Estimates average oar power for the session. handleSample converts each angle change to arc
 * length at the oar length and adds force times that length as work, but only on forward samples
 * with positive force. handlePeriod divides the total work by the time elapsed since the first
 * boundary.
 */
package com.garlabex.analyze.oar;

public class PowerAverage {
	double oarLength;
	double angleOld;
	double deltaLength;
	double work;
	double cur_time;
	double last_time;
	double last_time_hist;
	double m_dDeltaTime;
	double pa;
	double multiplier;

	public PowerAverage(double rad, short mult) {
		angleOld = 0;
		deltaLength = 0;
		work = 0;
		oarLength = rad;
		multiplier = mult;
		cur_time = 0;
		last_time = 0;
		last_time_hist = 0;
		m_dDeltaTime = 0;
	}

	public void reset(double rad, short mult) {
		angleOld = 0;
		deltaLength = 0;
		work = 0;
		oarLength = rad;
		multiplier = mult;
		cur_time = 0;
		last_time = 0;
		last_time_hist = 0;
		m_dDeltaTime = 0;
	}

	public void handleSample(double force, double angle, long time) {
		// Example: going from 10 to 11 degrees with a length of 2 gives about 0.0349, and a force
		// of 100 adds about 3.49 of work.
		deltaLength = (angle - angleOld) * Math.PI / 180 * oarLength;
		if ((angle > angleOld) && (force > 0))
			work += deltaLength*force;

		angleOld = angle;
		cur_time = time;
	}

	public void handlePeriod() {
		if (last_time_hist == 0) {
			last_time_hist = cur_time;

			work = 0;
		} else {
			if (work < 0)
				work = 0;

			last_time = cur_time;
			m_dDeltaTime = last_time - last_time_hist;
			if (m_dDeltaTime != 0) {
				pa = work / (m_dDeltaTime / 100);
			}
		}
	}

	public long average() {
		return Math.round(pa *multiplier);
	}

}
