/*
 * Callback type that an ActionButton runs when released while enabled.
 */
package com.torteren.gangster.widgets;

public abstract class ActionButtonHandler {
    public abstract void onClick();
}
