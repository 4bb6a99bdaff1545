/*
 * Callback Keypad calls with the ButtonType of each reported press.
 */
package com.torteren.gangster.widgets;

public abstract class KeypadHandler {
	public abstract void onClick(KeypadButton.ButtonType buttonType);
}
