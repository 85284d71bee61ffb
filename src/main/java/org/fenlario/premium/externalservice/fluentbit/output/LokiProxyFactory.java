/*
 * Handles Loki the same way Elasticsearch is handled. The normalized configuration becomes a
 * fluent-bit entry registered with FluentBitServiceUnitConfig, and also a LokiConfigurationStruct
 * stored in the LogServerVO with its password encrypted. validate requires a single key=value
 * label and paired credentials.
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

public class LokiProxyFactory implements FluentBitOutputFactory {
    @Override
    public LogServerVO createFluentBitOutput(FluentBitConfigurationStruct struct, String accountUuid, String uuid,
                                             EncryptFacade encryptFacade) {
        // Normalization fills httpUser/httpPassword from http_user/username and
        // http_passwd/password, so the struct below sees credentials under any of those keys.
        Map<String, Object> configuration =
                FluentBitOutputConfigHelper.normalizeConfiguration(JSONObjectUtil.toObject(struct.getConfiguration(), Map.class));
        LokiConfigurationStruct loki = JSONObjectUtil.toObject(JSONObjectUtil.toJsonString(configuration), LokiConfigurationStruct.class);
        if (StringUtils.isBlank(accountUuid)) {
            throw new IllegalArgumentException("accountUuid can not be null or empty");
        }

        // The entry is built from the normalized map before encryption, so its http_passwd is the
        // supplied value; only the stored struct is encrypted.
        Map<String, Object> map = FluentBitOutputConfigHelper.makeOutputConfig(OutPutType.Loki, configuration, accountUuid);
        LogServerVO vo = Q.New(LogServerVO.class).eq(ResourceVO_.uuid, uuid).find();
        if (vo == null) {
            throw new RuntimeException(String.format("LogServerVO[uuid:%s] not found", uuid));
        }
        
        // 加密密码后再存储到数据库
        if (encryptFacade != null && StringUtils.isNotEmpty(loki.httpPassword)) {
            loki.setHttpPassword(encryptFacade.encrypt(loki.httpPassword));
        }
        
        // Keeps the VO's other outer fields and swaps in the serialized Loki struct as the inner
        // configuration.
        FluentBitConfigurationStruct fluentStruct = FluentBitConfigurationStruct.fromJson(vo.getConfiguration());
        fluentStruct.setConfiguration(JSONObjectUtil.toJsonString(loki));
        vo.setConfiguration(JSONObjectUtil.toJsonString(fluentStruct));

        // Registered only after the VO lookup has succeeded.
        FluentBitServiceUnitConfig.addSingleFluentBitConfig(map);
        return vo;
    }

    @Override
    public OutPutType getFluentBitOutputType() {
        return OutPutType.Loki;
    }

    /**
     * Checks run in order: labels present, labels shaped as one key=value pair, then username and
     * password set together. The first failure is the one reported.
     */
    @Override
    public void validate(FluentBitConfigurationStruct struct){
        Map<String, Object> configuration =
                FluentBitOutputConfigHelper.normalizeConfiguration(JSONObjectUtil.toObject(struct.getConfiguration(), Map.class));
        LokiConfigurationStruct loki = JSONObjectUtil.toObject(JSONObjectUtil.toJsonString(configuration), LokiConfigurationStruct.class);
        
        boolean isUsernameEmpty = StringUtils.isEmpty(loki.getHttpUser());
        boolean isPasswordEmpty = StringUtils.isEmpty(loki.getHttpPassword());
        
        if (loki.getLabels() == null){
            throw new ApiMessageInterceptionException(Platform.argerr("loki labels can not be null"));
        }
        
        // Allows exactly one pair, with letters, digits, underscore or hyphen on each side and
        // optional whitespace around '='. "app = web" matches; "app=web,env=prod" fails on the
        // comma, and "app=" fails because the value needs a character.
        String regex = "^[a-zA-Z0-9_-]+\\s*=\\s*[a-zA-Z0-9_-]+$";
        
        if (!loki.getLabels().matches(regex)){
            throw new ApiMessageInterceptionException(Platform.argerr("The format of Loki labels needs to be key=value"));
        }
        
        // Both empty or both set pass; a user with no password alias gives false != true and
        // throws.
        if(!(isUsernameEmpty == isPasswordEmpty)){
            throw new ApiMessageInterceptionException(Platform.argerr("username and password must be both empty or both non-empty"));
        }
    }
}
