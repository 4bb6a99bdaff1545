/*
 * Callback a KeypadButton calls once per press and per repeat tick.
 */
package com.torteren.gangster.widgets;

public abstract class KeypadButtonHandler {
	public abstract void onClick();
}
