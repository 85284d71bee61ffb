// Stands in for the platform's Platform.
package org.fenlario.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.fenlario.header.errorcode.ErrorCode;

public class Platform {
    private static final String managementServerId = UUID.randomUUID().toString().replace("-", "");

    public static String getManagementServerIp() {
        if (!CoreGlobalProperty.MANAGEMENT_SERVER_IP.isEmpty()) {
            return CoreGlobalProperty.MANAGEMENT_SERVER_IP;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    public static String getManagementServerId() {
        return managementServerId;
    }

    public static int getManagementNodeServicePort() {
        return CoreGlobalProperty.REST_FACADE_PORT;
    }

    public static boolean isSimulatorOn() {
        return CoreGlobalProperty.SIMULATORS_ON;
    }

    public static ErrorCode operr(String fmt, Object... args) {
        return new ErrorCode("SYS.1000", String.format(fmt, args));
    }

    public static ErrorCode argerr(String fmt, Object... args) {
        return new ErrorCode("SYS.1007", String.format(fmt, args));
    }
}
