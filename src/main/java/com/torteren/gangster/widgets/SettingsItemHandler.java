/*
 * Callback that a SettingsItem runs when a tap on it is released.
 */
package com.torteren.gangster.widgets;

public abstract class SettingsItemHandler {
    public abstract void onClick();
}
