/*
 * Receives the whole Message so the listener can read the scroll Bundle data.
 */
package com.almero.vegaeye;

import android.os.Message;

public interface OnScrollChangeDetectedListener {
	public void onScrollChangeDetected(Message msg);
}
