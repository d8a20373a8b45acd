/*
 * Paces frames in bursts: each frameProcessed call counts one frame down, and the next frame is
 * due frameTimeDiff (10) later while frames remain; when the count reaches zero, resetBurst
 * refills it and pushes the next frame out by userLookDiff.
 */
package com.almero.vegaeye.bridge.algorithms;

public class VEGAEyeSmartPlay extends VEGAEyeAlgorithm {

	public final static int USER_STATE_NONE = 0;
	public final static int USER_STATE_DETECTED = 1;
	public final static int USER_STATE_MISSING = 2;
	
	private long burstDiff = 0;
	private int framesInBurst = 3;
	
	public int userState = USER_STATE_NONE;
	public int detections = 0;
	
	public VEGAEyeSmartPlay(int userLookDiff, int burstFrames) {
		frameTimeDiff = 10;
		framesInBurst = burstFrames;
		framesToProcess = framesInBurst;
		burstDiff = userLookDiff;
	}

	@Override
	public boolean frameProcessed(long now) {
		boolean result = true;
		framesToProcess--;
		detections = 0;
		// With burstFrames 3, the first two calls return true and set nextFrameTime to now + 10,
		// while the third returns false and starts the next burst at now + userLookDiff.
		if(framesToProcess <= 0) {
			resetBurst(now);
			detections = 0;
			result = false;
		}
		else {
			nextFrameTime = now + frameTimeDiff;
		}
		return result;
	}
	
    public void resetBurst(long now){
        framesToProcess = framesInBurst;
        nextFrameTime = now + burstDiff;
        detections++;
    }


	
}
