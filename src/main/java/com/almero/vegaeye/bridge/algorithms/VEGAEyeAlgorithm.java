package com.almero.vegaeye.bridge.algorithms;

/**
 * VEGAEyeAlgorithm is the abstract representation of an algorithm.
 * 
 */

public abstract class VEGAEyeAlgorithm {
	
	/**
	 * nextFrameTime and frameTimeDiff use the same time unit as the now passed to frameProcessed.
	 */
	public long nextFrameTime = 0;
	public int framesToProcess = 0; 
	public long frameTimeDiff;
	/**
	 * Returns false when the current run or burst has no frames left.
	 */
	public abstract boolean frameProcessed(long now);
}
