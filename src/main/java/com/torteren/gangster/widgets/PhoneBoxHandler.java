package com.torteren.gangster.widgets;

/**
 * Receives selection callbacks from a PhoneBox; attached with setHandler.
 */
public abstract class PhoneBoxHandler {
	
	/** Callback when the phone box is selected / touched / clicked
	 * @param phoneboxSource		The calling phone box
	 */
	public abstract void onSelected(PhoneBox phoneboxSource);
	
}
