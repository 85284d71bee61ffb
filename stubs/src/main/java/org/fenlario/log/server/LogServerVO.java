// Stands in for the platform's LogServerVO.
package org.fenlario.log.server;

import org.fenlario.header.vo.ResourceVO;

public class LogServerVO extends ResourceVO {
    private String configuration;
    private String accountUuid;
    private LogCategory category;

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    public void setAccountUuid(String accountUuid) {
        this.accountUuid = accountUuid;
    }

    public void setCategory(LogCategory category) {
        this.category = category;
    }
}
