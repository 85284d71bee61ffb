/*
 * Kafka output settings: inherited ConfigurationStruct fields plus topics, which
 * KafkaProxyFactory.validate requires non-null.
 */
package org.fenlario.premium.externalservice.fluentbit.output;

public class KafkaConfigurationStruct extends ConfigurationStruct {
    String topics;


    public String getTopics() {
        return topics;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }
}
