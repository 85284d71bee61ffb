/*
 * Supported output kinds; makeOutputConfig builds a distinct entry shape for each.
 */
package org.fenlario.premium.externalservice.fluentbit.output;

public enum OutPutType {
    Forward,
    Syslog,
    Elasticsearch,
    Kafka,
    Loki
}
