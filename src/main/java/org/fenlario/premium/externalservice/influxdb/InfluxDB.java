/*
 * Marks the InfluxDB external service as its own type; it adds no members.
 */
package org.fenlario.premium.externalservice.influxdb;

import org.fenlario.core.externalservice.ExternalService;

public interface InfluxDB extends ExternalService {
}
