package com.torteren.gangster.widgets;

/**
 * One callback serves both a touch on the panel and a click on its launch button.
 */
public abstract class ProductPanelHandler {
	
	/** Callback when the panel or its launch button is touched / clicked
	 */
	public abstract void onClick();
	
}
