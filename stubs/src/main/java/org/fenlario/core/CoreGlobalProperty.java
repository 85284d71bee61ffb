// Stands in for the platform's core global properties.
package org.fenlario.core;

@GlobalPropertyDefinition
public class CoreGlobalProperty {
    @GlobalProperty(name = "unitTestOn", defaultValue = "false")
    public static boolean UNIT_TEST_ON;
    @GlobalProperty(name = "simulatorsOn", defaultValue = "false")
    public static boolean SIMULATORS_ON;
    @GlobalProperty(name = "dataDir", defaultValue = "/var/lib/zstack/")
    public static String DATA_DIR;
    @GlobalProperty(name = "management.server.ip", defaultValue = "")
    public static String MANAGEMENT_SERVER_IP;
    @GlobalProperty(name = "RESTFacade.port", defaultValue = "8080")
    public static int REST_FACADE_PORT;
    @GlobalProperty(name = "encrypt.key", defaultValue = "change-me")
    public static String ENCRYPT_KEY;
}
