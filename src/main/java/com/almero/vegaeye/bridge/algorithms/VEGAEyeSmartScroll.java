/*
 * Counts frames down within a burst, spacing them frameTimeDiff (10) apart; once the burst is used
 * up it returns false, refills the count and schedules the next burst userLookDiff after that
 * frame.
 */
package com.almero.vegaeye.bridge.algorithms;

/**
 * VEGAEyeSmartScroll is a time-based algorithm that processes frames in
 * bursts, with a delay between bursts.
 * 
 */

public class VEGAEyeSmartScroll extends VEGAEyeAlgorithm {

	private long burstDiff = 0;
	private int framesInBurst = 3;

	public int userState = 0;

	public int mFrameTime = 0;

	public VEGAEyeSmartScroll(int userLookDiff, int burstFrames) {

		frameTimeDiff = 10;
		framesInBurst = burstFrames;
		framesToProcess = framesInBurst;
		burstDiff = userLookDiff;
	}

	@Override
	public boolean frameProcessed(long now) {
		boolean result = true;
		framesToProcess--;

		if (framesToProcess <= 0) {
			resetBurst(now);
			result = false;
		} else {
			nextFrameTime = now + frameTimeDiff;
		}
		return result;
	}

	/**
	 * Public, so a caller can restart the burst early.
	 */
	public void resetBurst(long now) {
		framesToProcess = framesInBurst;
		nextFrameTime = now + burstDiff;
	}

}
