/*
 * Samples frames 300 ms apart until a deadline fixed at construction.
 */
package com.almero.vegaeye.bridge.algorithms;

import android.os.SystemClock;

public class VEGAEyeSmartStay extends VEGAEyeAlgorithm {

	public long endTime;
	public int mFirstFrame = 0;

	public VEGAEyeSmartStay(int duration) {
		frameTimeDiff = 300;
		endTime = SystemClock.uptimeMillis() + duration + frameTimeDiff / 2;
		mFirstFrame = 1;
	}

	@Override
	public boolean frameProcessed(long now) {
		boolean result = true;
		mFirstFrame = 0;
		framesToProcess--;
		nextFrameTime = now + frameTimeDiff;
		// Duration 1000 from time 0 gives endTime 1150, so a call at 600 returns true (next 900)
		// and a call at 900 returns false (next 1200).
		if (endTime > nextFrameTime)
			result = true;
		else
			result = false;
		return result;
	}

}
