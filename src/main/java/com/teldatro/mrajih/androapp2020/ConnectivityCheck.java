/*
 * Any interface that is up and not loopback counts, so a network with no internet access still
 * reads as connected. An error while listing interfaces reads as not connected.
 */
package com.teldatro.mrajih.androapp2020;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells, with no Context to ask, whether the device has a network interface that is up and is not
 * loopback.
 */
final class ConnectivityCheck {
    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // No interface could be read: not connected.
        }
        return false;
    }
}
