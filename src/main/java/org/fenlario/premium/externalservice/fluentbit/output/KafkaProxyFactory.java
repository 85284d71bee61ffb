/*
 * Builds a Kafka output. A non-blank accountUuid is required, and makeOutputConfig reduces the raw
 * configuration to name, match, host, port and topics. That entry is written as the LogServerVO's
 * inner configuration and registered with FluentBitServiceUnitConfig, while validate separately
 * checks that topics is present.
 */
package org.fenlario.premium.externalservice.fluentbit.output;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.fenlario.core.Platform;
import org.fenlario.core.db.Q;
import org.fenlario.core.encrypt.EncryptFacade;
import org.fenlario.header.apimediator.ApiMessageInterceptionException;
import org.fenlario.header.vo.ResourceVO_;
import org.fenlario.log.server.LogServerVO;
import org.fenlario.premium.externalservice.fluentbit.FluentBitConfigurationStruct;
import org.fenlario.premium.externalservice.fluentbit.FluentBitServiceUnitConfig;
import org.fenlario.utils.gson.JSONObjectUtil;

public class KafkaProxyFactory implements FluentBitOutputFactory {

    @Override
    public LogServerVO createFluentBitOutput(FluentBitConfigurationStruct struct, String accountUuid, String uuid,
                                             EncryptFacade encryptFacade) {
        if (StringUtils.isBlank(accountUuid)) {
            throw new IllegalArgumentException("accountUuid can not be null or empty");
        }
        // No separate normalization is done here: makeOutputConfig normalizes internally, and the
        // Kafka entry takes no credential keys.
        Map<String, Object> map = FluentBitOutputConfigHelper.makeOutputConfig(OutPutType.Kafka, JSONObjectUtil.toObject(struct.getConfiguration(), Map.class), accountUuid);
        // A missing VO throws before anything is registered, so no fluent-bit entry is left behind
        // for an unknown uuid.
        LogServerVO vo = Q.New(LogServerVO.class).eq(ResourceVO_.uuid, uuid).find();
        if (vo == null) {
            throw new RuntimeException(String.format("LogServerVO[uuid:%s] not found", uuid));
        }
        // Parsing the existing outer struct keeps its other fields; only the inner configuration
        // is replaced with the generated entry.
        FluentBitConfigurationStruct fluentStruct = FluentBitConfigurationStruct.fromJson(vo.getConfiguration());
        fluentStruct.setConfiguration(JSONObjectUtil.toJsonString(map));
        vo.setConfiguration(JSONObjectUtil.toJsonString(fluentStruct));

        FluentBitServiceUnitConfig.addSingleFluentBitConfig(map);
        return vo;
    }

    @Override
    public OutPutType getFluentBitOutputType() {
        return OutPutType.Kafka;
    }

    /**
     * Parses the raw configuration straight into the struct and rejects only a null or absent
     * topics. An empty string passes here, but makeOutputConfig later leaves an empty topics out
     * of the entry.
     */
    @Override
    public void validate(FluentBitConfigurationStruct struct){
        KafkaConfigurationStruct kafka = JSONObjectUtil.toObject(struct.getConfiguration(), KafkaConfigurationStruct.class);
        if (kafka.getTopics() == null){
            throw new ApiMessageInterceptionException(Platform.argerr("kafka topics can not be null"));
        }
    }
}
