/*
 * Callback receiving the stop status code when detection ends, on the looper thread.
 */
package com.almero.vegaeye;

public interface OnDetectionStopListener {
	public void onDetectionStop(int nResult);
}
