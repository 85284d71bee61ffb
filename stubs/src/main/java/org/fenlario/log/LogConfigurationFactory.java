// Stands in for the platform's log module extension that applies log server configurations.
package org.fenlario.log;

import org.fenlario.header.core.ReturnValueCompletion;

public interface LogConfigurationFactory {
    String getLogConfigurationType();

    void validate(LogConfigurationStruct struct);

    void createLogConfiguration(LogConfigurationStruct struct, ReturnValueCompletion<String> completion);

    void deleteLogConfiguration(String uuid);
}
