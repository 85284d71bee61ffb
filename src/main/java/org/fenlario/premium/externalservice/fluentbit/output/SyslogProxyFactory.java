/*
 * Builds a syslog output. After a non-blank accountUuid check, makeOutputConfig produces an entry
 * with host, port, mode and fixed RFC 5424 settings. That entry is stored as the LogServerVO's
 * inner configuration and registered with FluentBitServiceUnitConfig.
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

public class SyslogProxyFactory implements FluentBitOutputFactory {
    @Override
    public LogServerVO createFluentBitOutput(FluentBitConfigurationStruct struct, String accountUuid, String uuid,
                                             EncryptFacade encryptFacade) {
        if (StringUtils.isBlank(accountUuid)) {
            throw new IllegalArgumentException("accountUuid can not be null or empty");
        }
        // makeOutputConfig normalizes the raw map itself and adds syslog_format, syslog_maxsize
        // and syslog_message_key whatever the input holds.
        Map<String, Object> map = FluentBitOutputConfigHelper.makeOutputConfig(OutPutType.Syslog, JSONObjectUtil.toObject(struct.getConfiguration(), Map.class), accountUuid);
        // A missing VO throws before registration, so nothing reaches FluentBitServiceUnitConfig
        // for an unknown uuid.
        LogServerVO vo = Q.New(LogServerVO.class).eq(ResourceVO_.uuid, uuid).find();
        if (vo == null) {
            throw new RuntimeException(String.format("LogServerVO[uuid:%s] not found", uuid));
        }
        // Other outer struct fields are kept; the inner configuration becomes the generated entry,
        // keyed by fluent-bit names.
        FluentBitConfigurationStruct fluentStruct = FluentBitConfigurationStruct.fromJson(vo.getConfiguration());
        fluentStruct.setConfiguration(JSONObjectUtil.toJsonString(map));
        vo.setConfiguration(JSONObjectUtil.toJsonString(fluentStruct));

        FluentBitServiceUnitConfig.addSingleFluentBitConfig(map);
        return vo;
    }

    @Override
    public OutPutType getFluentBitOutputType() {
        return OutPutType.Syslog;
    }

    /**
     * Reads the raw configuration without normalization and rejects only a null or absent mode.
     * Any string passes, including an empty one, though makeOutputConfig then leaves an empty mode
     * out of the entry.
     */
    @Override
    public void validate(FluentBitConfigurationStruct struct){
        SyslogConfigurationStruct syslog = JSONObjectUtil.toObject(struct.getConfiguration(), SyslogConfigurationStruct.class);
        if (syslog.getMode() == null){
            throw new ApiMessageInterceptionException(Platform.argerr("syslog mode can not be null"));
        }
    }
}
