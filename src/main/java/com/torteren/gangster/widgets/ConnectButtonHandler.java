/*
 * Callback that ConnectButton invokes when a touch on it is released.
 */
package com.torteren.gangster.widgets;

public abstract class ConnectButtonHandler {

    public abstract void onClick();

}
