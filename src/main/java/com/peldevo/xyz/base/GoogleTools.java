/*
 * Reports whether the device has a network address: it walks every network interface and each of
 * its addresses, and answers true if any address is not loopback. A SocketException while listing
 * the interfaces is printed, and the answer stays false. The version code is only written to the
 * debug log line.
 */
package com.peldevo.xyz.base;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class GoogleTools {

    /**
     * True when the device holds an IP address other than loopback, i.e. is on a network.
     */
    public static boolean isIPAddress(int versionCode) {
        boolean hasAddress = false;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // One non-loopback address is enough; the loops run on, but the flag never
                    // goes back to false.
                    if (!address.isLoopbackAddress()) {
                        hasAddress = true;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        Log.d("GoogleTools", "isIPAddress versionCode = " + versionCode + " -> " + hasAddress);
        return hasAddress;
    }
}
