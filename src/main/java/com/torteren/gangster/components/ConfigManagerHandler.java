/*
 * Receives ConfigManager results: onLoaded after each parse, onError with message.
 */
package com.torteren.gangster.components;

public abstract class ConfigManagerHandler {
    public abstract void onLoaded(Boolean isUpdated);
    public abstract void onError(String description);
}
