/*
 * Contract for one output kind: validate a configuration, report the OutPutType served, and build
 * the LogServerVO for a given uuid.
 */
package org.fenlario.premium.externalservice.fluentbit.output;

import org.fenlario.core.encrypt.EncryptFacade;
import org.fenlario.log.server.LogServerVO;
import org.fenlario.premium.externalservice.fluentbit.FluentBitConfigurationStruct;

public interface FluentBitOutputFactory {
    LogServerVO createFluentBitOutput(FluentBitConfigurationStruct struct, String accountUuid, String uuid, EncryptFacade encryptFacade);


    OutPutType getFluentBitOutputType();

    void validate(FluentBitConfigurationStruct struct);
}
