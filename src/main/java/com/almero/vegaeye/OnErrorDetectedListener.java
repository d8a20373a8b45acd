/*
 * Callback receiving an error code from the engine or from a rejected start.
 */
package com.almero.vegaeye;

public interface OnErrorDetectedListener {
	public void onErrorDetected(int nResult);
}
