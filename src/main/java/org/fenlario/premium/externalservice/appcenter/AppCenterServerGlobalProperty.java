/*
 * Holds the port, base directory and on/off mode of the app center service as global properties;
 * their defaults are 18618, /var/lib/zstack/appcenter and off.
 */
package org.fenlario.premium.externalservice.appcenter;

import org.fenlario.core.GlobalProperty;
import org.fenlario.core.GlobalPropertyDefinition;

@GlobalPropertyDefinition
public class AppCenterServerGlobalProperty {
    @GlobalProperty(name = "AppCenter.severPort", defaultValue = "18618")
    public static int APPCENTER_SERVER_PORT;

    @GlobalProperty(name = "AppCenter.server.base.path", defaultValue = "/var/lib/zstack/appcenter")
    public static String APPCENTER_SERVER_BASE_PATH;
    
    @GlobalProperty(name = "AppCenter.server.mode", defaultValue = "off")
    public static String APPCENTER_SERVER_MODE;

    /**
     * This is an exact, case-sensitive match: only "on" counts, so "ON" gives false.
     */
    public static boolean isAppCenterMode() {
        return APPCENTER_SERVER_MODE.equals("on");
    }
}
