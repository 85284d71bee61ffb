/*
 * Holds InfluxDB settings as static fields that the global property mechanism fills from the named
 * properties, with each defaultValue used when a property is not set.
 */
package org.fenlario.premium.externalservice.influxdb;

import org.fenlario.core.GlobalProperty;
import org.fenlario.core.GlobalPropertyDefinition;

@GlobalPropertyDefinition
public class InfluxDBServiceGlobalProperty {
    @GlobalProperty(name = "InfluxDB.ip", defaultValue = "127.0.0.1")
    public static String IP;
    @GlobalProperty(name = "InfluxDB.port", defaultValue = "8086")
    public static int PORT;
    /**
     * Left empty, isAlive runs the client without -username and -password.
     */
    @GlobalProperty(name = "InfluxDB.user", defaultValue = "")
    public static String USER;
    @GlobalProperty(name = "InfluxDB.password", defaultValue = "")
    public static String PASSWORD;
    /**
     * These three flags are strings, parsed with Boolean.parseBoolean when the config file is
     * rendered.
     */
    @GlobalProperty(name = "InfluxDB.enable.auth", defaultValue = "false")
    public static String ENABLE_AUTH;
    @GlobalProperty(name = "InfluxDB.enable.http.log", defaultValue = "false")
    public static String ENABLE_HTTP_LOG;
    @GlobalProperty(name = "InfluxDB.enable.query.log", defaultValue = "false")
    public static String ENABLE_QUERY_LOG;
    @GlobalProperty(name = "InfluxDB.retention.duration", defaultValue = "365")
    public static int RETENTION_DURATION_IN_DAYS;
    @GlobalProperty(name = "InfluxDB.asPrometheusBackend", defaultValue = "false")
    public static boolean AS_PROMETHEUS_BACKEND;
    @GlobalProperty(name = "InfluxDB.prometheus.retention.duration", defaultValue = "180")
    public static int PROMETHEUS_RETENTION_DURATION_IN_DAYS;
    /**
     * Any value up to 131072 leaves the unit without a MemoryLimit line, so the default of -1
     * never sets one.
     */
    @GlobalProperty(name = "InfluxDB.memory.limit", defaultValue= "-1")
    public static long INFLUXDB_MEMORY_Limit;
    /**
     * Copied unchanged after RestartSec= in the unit file.
     */
    @GlobalProperty(name = "InfluxDB.restart.seconds", defaultValue = "5s")
    public static String INFLUXDB_RESTART_SEC;
    /**
     * Seconds that start waits for the server to answer; zero or less means 30.
     */
    @GlobalProperty(name = "InfluxDB.process.detect.timeout", defaultValue = "300")
    public static long INFLUXDB_PROCESS_DETECT_TIMEOUT;
    @GlobalProperty(name = "InfluxDB.message.retention.duration", defaultValue = "90")
    public static int MESSAGE_RETENTION_DURATION_IN_DAYS;
    @GlobalProperty(name = "InfluxDB.enable.message.retention", defaultValue = "true")
    public static boolean ENABLE_MESSAGE_RETENTION;
}
