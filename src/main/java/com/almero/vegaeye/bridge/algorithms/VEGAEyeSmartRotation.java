package com.almero.vegaeye.bridge.algorithms;

/**
 * VEGAEyeSmartRotation is a time-based algorithm that processes a fixed
 * number of frames.
 * 
 */
public class VEGAEyeSmartRotation extends VEGAEyeAlgorithm {
	
	
	public VEGAEyeSmartRotation(int numberOfFrames) {		
		framesToProcess = numberOfFrames;
		frameTimeDiff = 10;
	}

	@Override
	public boolean frameProcessed(long now) {
		// With numberOfFrames 5, calls one to four return true and schedule now + 10, and the
		// fifth returns false; 0 or less stops at the first call.
		boolean result = true;
		framesToProcess--;
		if(framesToProcess <= 0) {
			result = false;
		}
		else {
			nextFrameTime = now + frameTimeDiff;
		}
		return result;
	}


}
