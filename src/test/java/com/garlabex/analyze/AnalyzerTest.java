package com.garlabex.analyze;

import static org.junit.Assert.assertEquals;

import com.garlabex.analyze.kayak.BalanceLeft;
import com.garlabex.analyze.kayak.ForceLeft;
import com.garlabex.analyze.kayak.Power;
import com.garlabex.analyze.oar.Force;
import com.garlabex.analyze.oar.PowerPerStroke;
import com.garlabex.analyze.pg.Balance;
import com.garlabex.analyze.pg.ForceForward;

import org.junit.Test;

/** The analyzers' rules: the first period opens the window, margins, the correction band. */
public class AnalyzerTest {

	@Test
	public void kayakForceCountsAboveTheMarginFromTheSecondStroke() {
		ForceLeft force = new ForceLeft(20);
		force.handleSample(500);
		force.handlePeriod();
		assertEquals(0, force.perStrokeLeft());
		force.handleSample(100);
		force.handleSample(200);
		force.handleSample(10);
		force.handlePeriod();
		assertEquals(150, force.perStrokeLeft());
		// The session average counts every sample, weak ones too, since the start.
		assertEquals(200, force.averageLeft());
		// A stroke with no sample above the margin shows 0.
		force.handleSample(5);
		force.handlePeriod();
		assertEquals(0, force.perStrokeLeft());
	}

	@Test
	public void kayakPowerIsCorrectedOnlyInsideItsBand() {
		Power power = new Power();
		power.handlePeriod(0);
		for (int i = 0; i < 100; i++) power.handleSample(100, 0, 1, -1);
		power.handlePeriod(100);
		// 10000 of work over 100 samples is 100, corrected to 100 + 7.49 - 19.217.
		assertEquals(88, power.perStroke());
		for (int i = 0; i < 100; i++) power.handleSample(300, 0, 1, 0);
		power.handlePeriod(200);
		assertEquals(300, power.perStroke());
		// No time between two periods keeps the last value.
		power.handlePeriod(200);
		assertEquals(300, power.perStroke());
	}

	@Test
	public void kayakBalanceSharesTheSidesForces() {
		BalanceLeft balance = new BalanceLeft(20);
		balance.handlePeriod();
		balance.handleSample(60, 40);
		balance.handleSample(10, 10);
		balance.handlePeriod();
		assertEquals(60, balance.value());
	}

	@Test
	public void oarPowerAndForcePerStroke() {
		PowerPerStroke power = new PowerPerStroke(0.5, (short) 2);
		Force force = new Force(20, (short) 2);
		power.handleSample(100, 0, 0);
		power.handlePeriod(false);
		force.handlePeriod();
		for (int i = 1; i <= 100; i++) {
			power.handleSample(i % 2 == 0 ? 200 : 10, i * 0.9, i);
			force.handleSample(i % 2 == 0 ? 200 : 10);
		}
		power.handlePeriod(false);
		force.handlePeriod();
		// 90 degrees of a 0.5 m oar under 105 N on average is about 82.5 J in 1 s, doubled.
		assertEquals(Math.round(2 * 105 * Math.PI / 2 * 0.5), power.perStroke());
		// The strong samples' mean, times the boat multiplier.
		assertEquals(400, force.perStrokeValue());
		force.handlePeriod();
		assertEquals(0, force.perStrokeValue());
	}

	@Test
	public void grinderForceAndBalance() {
		ForceForward forward = new ForceForward();
		forward.handleSample(100);
		forward.handleSample(200);
		forward.handlePeriod();
		assertEquals(150, forward.perRevolutionForwardValue());
		forward.handleSample(50);
		forward.handlePeriod();
		assertEquals(50, forward.perRevolutionForwardValue());
		assertEquals(117, forward.averageForward());

		Balance balance = new Balance();
		balance.handleSample(300, 0);
		balance.handleHalfPeriode();
		balance.handleSample(100, 0);
		balance.handlePeriode();
		// The stronger half's share goes to the right.
		assertEquals(25, balance.left());
		assertEquals(75, balance.right());
	}

	@Test
	public void grinderPowerCountsNoWorkForAPeriodWithoutSamples() {
		com.garlabex.analyze.pg.Power power = new com.garlabex.analyze.pg.Power();
		power.handleSample(0, 0, 0);
		power.handlePeriod(0.2);
		power.handlePeriod(0.2);
		for (int t = 1; t <= 100; t++) power.handleSample(100, 0, t);
		power.handlePeriod(0.2);
		// 100 N around a 0.2 m crank is 125.7 J, in 100 ticks of 10 ms.
		assertEquals(126, power.perRevolution());
		assertEquals(126, power.average());
	}
}
