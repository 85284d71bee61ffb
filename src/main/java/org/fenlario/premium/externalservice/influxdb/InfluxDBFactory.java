/*
 * Component factory that exposes one InfluxDB instance, created together with the factory, under
 * the external service type named InfluxDB. Its start and stop only report success and leave the
 * InfluxDB process alone. The process itself is driven through the instance returned by
 * getInfluxDB.
 */
package org.fenlario.premium.externalservice.influxdb;

import org.fenlario.core.externalservice.ExternalServiceFactory;
import org.fenlario.core.externalservice.ExternalServiceType;
import org.fenlario.header.Component;

public class InfluxDBFactory implements ExternalServiceFactory, Component {
    public static final ExternalServiceType type = new ExternalServiceType("InfluxDB");
    private InfluxDB instance = new InfluxDBImpl();
    @Override
    public String getExternalServiceType() {
        return type.toString();
    }

    public InfluxDB getInfluxDB() {
        return instance;
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

}
