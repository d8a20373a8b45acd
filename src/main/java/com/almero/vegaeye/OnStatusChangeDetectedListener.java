/*
 * Receives a Message whose arg1 holds an action code or an unmatched status code.
 */
package com.almero.vegaeye;

import android.os.Message;

public interface OnStatusChangeDetectedListener {
	public void onStatusChangeDetected(Message msg);
}
