/*
 * Turns a user-supplied Elasticsearch output configuration into two results: a fluent-bit output
 * entry registered with FluentBitServiceUnitConfig, and an updated LogServerVO. The VO's stored
 * configuration holds the parsed ElasticsearchConfigurationStruct, with its password encrypted.
 * validate checks the same normalized input, so username/password aliases count as
 * httpUser/httpPassword in both methods.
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

public class ElasticsearchProxyFactory implements FluentBitOutputFactory {
    /**
     * Parses and normalizes the configuration, rejects a blank accountUuid and builds the
     * fluent-bit entry. It then loads the existing LogServerVO by uuid, rewrites only its inner
     * configuration and returns it.
     */
    @Override
    public LogServerVO createFluentBitOutput(FluentBitConfigurationStruct struct, String accountUuid, String uuid,
                                             EncryptFacade encryptFacade) {
        Map<String, Object> configuration =
                FluentBitOutputConfigHelper.normalizeConfiguration(JSONObjectUtil.toObject(struct.getConfiguration(), Map.class));
        // Round-tripping the normalized map through JSON yields a typed struct. This runs before
        // the accountUuid check, so malformed configuration fails first.
        ElasticsearchConfigurationStruct es = JSONObjectUtil.toObject(JSONObjectUtil.toJsonString(configuration),
                ElasticsearchConfigurationStruct.class);

        if (StringUtils.isBlank(accountUuid)) {
            throw new IllegalArgumentException("accountUuid can not be null or empty");
        }

        // Built from the normalized map before encryption, so the entry keeps the password as
        // supplied; only the stored struct gets encrypted.
        Map<String, Object> map = FluentBitOutputConfigHelper.makeOutputConfig(OutPutType.Elasticsearch, configuration, accountUuid);
        // The LogServerVO must already exist; a missing row throws before any fluent-bit entry is
        // registered.
        LogServerVO vo = Q.New(LogServerVO.class).eq(ResourceVO_.uuid, uuid).find();
        if (vo == null) {
            throw new RuntimeException(String.format("LogServerVO[uuid:%s] not found", uuid));
        }
        
        // 加密密码后再存储到数据库
        if (encryptFacade != null && StringUtils.isNotEmpty(es.httpPassword)) {
            // With no facade or an empty password, the struct is stored as parsed.
            es.setHttpPassword(encryptFacade.encrypt(es.httpPassword));
        }
        
        // Reuses the VO's current outer struct so its other fields survive; only the inner
        // configuration string is replaced.
        FluentBitConfigurationStruct fluentStruct = FluentBitConfigurationStruct.fromJson(vo.getConfiguration());
        fluentStruct.setConfiguration(JSONObjectUtil.toJsonString(es));
        vo.setConfiguration(JSONObjectUtil.toJsonString(fluentStruct));

        FluentBitServiceUnitConfig.addSingleFluentBitConfig(map);
        return vo;
    }

    @Override
    public OutPutType getFluentBitOutputType() {
        return OutPutType.Elasticsearch;
    }

    /**
     * Rejects a missing index and a credential pair where only one side is set. Both checks run on
     * the normalized map, so a lone username with no password alias fails the pairing check.
     */
    @Override
    public void validate(FluentBitConfigurationStruct struct){
        Map<String, Object> configuration =
                FluentBitOutputConfigHelper.normalizeConfiguration(JSONObjectUtil.toObject(struct.getConfiguration(), Map.class));
        ElasticsearchConfigurationStruct es = JSONObjectUtil.toObject(JSONObjectUtil.toJsonString(configuration),
                ElasticsearchConfigurationStruct.class);
        if (StringUtils.isEmpty(es.index)) {
            throw new ApiMessageInterceptionException(Platform.argerr("index can not be null"));
        }

        boolean isUsernameEmpty = StringUtils.isEmpty(es.getHttpUser());
        boolean isPasswordEmpty = StringUtils.isEmpty(es.getHttpPassword());

        // Equal emptiness passes: both empty or both set. For example, user "u" with password ""
        // gives false != true and throws.
        if (!(isUsernameEmpty == isPasswordEmpty)) {
            throw new ApiMessageInterceptionException(Platform.argerr("username and password must be both empty or both non-empty"));
        }
    }
}
