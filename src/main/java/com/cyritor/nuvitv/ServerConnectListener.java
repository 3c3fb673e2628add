/*
 * A callback told which Server a connection is being started for.
 */
package com.cyritor.nuvitv;

public interface ServerConnectListener {
    void onConnecting(Server server);
}
