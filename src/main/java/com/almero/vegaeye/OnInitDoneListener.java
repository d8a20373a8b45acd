/*
 * Callback receiving the init-done status once the engine finishes initializing.
 */
package com.almero.vegaeye;

public interface OnInitDoneListener {
	public void onInitDone(int nResult);
}
