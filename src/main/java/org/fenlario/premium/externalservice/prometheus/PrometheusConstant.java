package org.fenlario.premium.externalservice.prometheus;

/**
 * Names of the InfluxDB client and server binaries, and their paths on the classpath.
 */
public interface PrometheusConstant {
    String INFLUX_BIN_FILENAME = "influx";
    String INFLUXD_BIN_FILENAME = "influxd";
    String INFLUX_BIN_PATH = "tools/influxdb/" + INFLUX_BIN_FILENAME;
    String INFLUXD_BIN_PATH = "tools/influxdb/" + INFLUXD_BIN_FILENAME;
}
