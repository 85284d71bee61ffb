// Stands in for the platform's NetworkUtils.
package org.fenlario.utils.network;

import java.io.IOException;
import java.net.InetAddress;

public class NetworkUtils {
    public static boolean isReachable(String host, int timeoutMs) {
        try {
            return InetAddress.getByName(host).isReachable(timeoutMs);
        } catch (IOException e) {
            return false;
        }
    }
}
