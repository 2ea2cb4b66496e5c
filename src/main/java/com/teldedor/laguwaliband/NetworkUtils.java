package com.teldedor.laguwaliband;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Static helpers only.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * No Context is handed in, so the device's network interfaces tell: one that is up and not
     * loopback.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Being up and not loopback is all that is checked; an interface with no route
                // outward still counts.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: no network
        }
        return false;
    }
}
