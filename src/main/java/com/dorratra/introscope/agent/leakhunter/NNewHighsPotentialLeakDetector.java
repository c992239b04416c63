package com.dorratra.introscope.agent.leakhunter;

/**
 * Reports a leak once the size has set enough new highs, each a fixed factor above the last, and
 * has passed its current high more recently than the last new high took to reach.
 */
final class NNewHighsPotentialLeakDetector implements IPotentialLeakDetector {
	private static final byte[] kSensitivityToNumHighsMapping =
		// indexed by the (zero based) sensitivity: number of new highs required for a leak
		new byte[] { 10, 9, 8, 7, 6, 5, 5, 4, 4, 3 };
	private static final double[] kSensitivityToGrowthFactorMapping =
		// indexed by the (zero based) sensitivity: growth needed for the next new high
		new double[] {
			2.00, 1.80, 1.60, 1.40, 1.20, 1.15, 1.15, 1.10, 1.10, 1.05
		};

	/**
	 * Zero-based index into both tables, so the configured sensitivity must lie between 1 and 10.
	 */
	private final byte fLeakSensitivity;
	private int fNextNewHigh;
	private int fCurrentHigh;
	private byte fNumHighs;
	private boolean fIsALeak;
	private short fNumChecksForLastIncrease;
	private short fNumChecksSinceLastIncrease;
	private short fNumChecksSinceExceededCurrentHigh;

	public NNewHighsPotentialLeakDetector(LeakHunterSettings settings) {
		super();
		// By decrementing the sensitivity before assigning it
		// to our member variable, we avoid one subtraction
		// in future caculations (the sensitivity is used as
		// an array index).
		fLeakSensitivity = (byte)(settings.getLeakSensitivity() - 1);
	}

	/**
	 * The steps run in this order so the new-high check sees this size and the leak test sees the
	 * updated high count.
	 */
	public boolean IPotentialLeakDetector_hasLeak(long nowInMillis, int size, Object trackedObject) {
		updateTrackingState(size);
		checkForNewHigh();
		updateCurrentLeakState();
		return isALeak();
	}

	private boolean isALeak() {
		return fIsALeak;
	}

	private void updateTrackingState(int size) {
		// Counters stop at their maximum instead of wrapping negative, which would break the
		// comparisons below.
		if (fNumChecksSinceLastIncrease < Short.MAX_VALUE) {
			fNumChecksSinceLastIncrease++;
		}

		// notice we check for strictly greater than the current high
		if (size > fCurrentHigh) {
			fCurrentHigh = size;
			fNumChecksSinceExceededCurrentHigh = 0;
		} else if (fNumChecksSinceExceededCurrentHigh < Short.MAX_VALUE) {
			fNumChecksSinceExceededCurrentHigh++;
		}
	}

	private void checkForNewHigh() {
		// a new high is counted only once the current high has grown past
		// the previous high by the growth factor for this sensitivity
		if (fCurrentHigh > fNextNewHigh) {
			// For example, at sensitivity 1 (factor 2.00) a high of 100 sets the next target to
			// 200, truncated to int. The target starts at 0, so the first positive size always
			// counts as a high.
			fNextNewHigh = (int) (fCurrentHigh * kSensitivityToGrowthFactorMapping[fLeakSensitivity]);
			if (fNumHighs < Byte.MAX_VALUE) {
				fNumHighs++;
			}

			// This count includes the current check. Until the first high it stays 0, so no leak
			// can be reported.
			fNumChecksForLastIncrease = fNumChecksSinceLastIncrease;
			fNumChecksSinceLastIncrease = 0;
		}
	}

	private void updateCurrentLeakState() {
		// a leak requires two things to be true at this time:
		//  1.  the number of new highs so far reaches the minimum for this sensitivity
		//
		//  2.  the number of checks since the current high was last exceeded is less than
		//      the number of checks it took to reach the last new high
		fIsALeak =
			(fNumHighs
				>= kSensitivityToNumHighsMapping[fLeakSensitivity])
				&& (fNumChecksSinceExceededCurrentHigh < fNumChecksForLastIncrease);
	}

}
