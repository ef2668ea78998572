/*
 * Stateless curves with a shared argument order: t = 0 gives start and t = duration gives start +
 * change. Nothing clamps t, so callers keep it within [0, duration] themselves.
 */
package com.galravo.petpopmania;

/**
 * Easing curves: the value at time t of a move from start by change over duration.
 */
public class Easing {
	public static float easeLinear(double t, float start, float change, double duration) {
		return (float) (change * t / duration + start);
	}

	public static float easeInQuad(double t, float start, float change, double duration) {
		t /= duration;
		return (float) (change * t * t + start);
	}

	public static float easeOutQuad(double t, float start, float change, double duration) {
		t /= duration;
		// The curve rises fast and then flattens: halfway through, t is 0.5, and 0.5 × 1.5 = 0.75
		// of change is already covered.
		return (float) (-change * t * (t - 2) + start);
	}

	public static float easeOutCubic(double t, float start, float change, double duration) {
		t = t / duration - 1;
		return (float) (change * (t * t * t + 1) + start);
	}

	/** Out to start + change in the first half of duration, and back to start in the second. */
	public static float easeOutInQuad(double t, float start, float change, double duration) {
		double half = duration / 2;
		if (t < half) {
			return easeOutQuad(t, start, change, half);
		}
		// The second half restarts the clock at half and eases in from the peak back down, so the
		// value does not jump at the turn.
		return easeInQuad(t - half, start + change, -change, half);
	}

	/** easeOutInQuad played times times within duration. */
	public static float easeOutInRepeat(double t, float start, float change, double duration, int times) {
		double cycle = duration / times;
		// The modulo wraps t into one cycle: with duration 1 and times 4 the cycle is 0.25, so t =
		// 0.6 plays as 0.1 into the third pulse.
		return easeOutInQuad(t % cycle, start, change, cycle);
	}
}
