/*
 * Reports a network as available when any interface is up and is not loopback. It looks only at
 * the state of the interfaces and sends nothing.
 */
package com.eldanix.englishfree;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * @return true when a network interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A SocketException is printed and counts as no network.
            e.printStackTrace();
        }
        return false;
    }
}
