/*
 * Single shared instance, created on the first getInstance call.
 */
package com.zensavel.mobile.datamodel;

/**
 * App-wide state holder: changeState records the new state and tells the registered listener.
 */
public class CustomModel {

	public interface OnCustomStateListener {
		void stateChanged();
	}

	private static CustomModel instance;
	/**
	 * Holds one listener at most; setListener replaces it, and passing null stops notifications.
	 */
	private OnCustomStateListener listener;
	private String state;

	public static CustomModel getInstance() {
		if (instance == null) {
			instance = new CustomModel();
		}
		return instance;
	}

	public void setListener(OnCustomStateListener listener) {
		this.listener = listener;
	}

	public void changeState(boolean state) {
		// The state is stored before notifying, so getState inside stateChanged already returns
		// "true" or "false"; it is null until the first change.
		this.state = String.valueOf(state);
		if (listener != null) {
			listener.stateChanged();
		}
	}

	public String getState() {
		return state;
	}
}
