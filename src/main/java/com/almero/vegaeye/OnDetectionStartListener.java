/*
 * Callback receiving the start status code, delivered on the event-looper thread.
 */
package com.almero.vegaeye;

public interface OnDetectionStartListener {
	public void onDetectionStart(int nResult);
}
