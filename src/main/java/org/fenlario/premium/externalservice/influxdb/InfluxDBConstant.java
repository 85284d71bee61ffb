/*
 * Absolute paths of the InfluxDB client and server binaries, looked up on the classpath once when
 * these constants are first initialised.
 */
package org.fenlario.premium.externalservice.influxdb;

import org.fenlario.premium.externalservice.prometheus.PrometheusConstant;
import org.fenlario.utils.path.PathUtil;

public interface InfluxDBConstant {
    String INFLUX = PathUtil.findFileOnClassPath(PrometheusConstant.INFLUX_BIN_PATH, true).getAbsolutePath();

    String INFLUX_SERVER = PathUtil.findFileOnClassPath(PrometheusConstant.INFLUXD_BIN_PATH, true).getAbsolutePath();
}
