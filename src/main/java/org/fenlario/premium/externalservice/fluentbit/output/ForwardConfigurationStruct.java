/*
 * Forward output settings, adding nothing to the inherited ConfigurationStruct fields.
 */
package org.fenlario.premium.externalservice.fluentbit.output;

public class ForwardConfigurationStruct extends ConfigurationStruct {


}
