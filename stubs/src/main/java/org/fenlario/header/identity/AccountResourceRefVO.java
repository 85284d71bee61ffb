// Stands in for the platform's AccountResourceRefVO: which account owns a resource.
package org.fenlario.header.identity;

public class AccountResourceRefVO {
    private String accountUuid;
    private String resourceUuid;

    public String getAccountUuid() {
        return accountUuid;
    }

    public void setAccountUuid(String accountUuid) {
        this.accountUuid = accountUuid;
    }

    public String getResourceUuid() {
        return resourceUuid;
    }

    public void setResourceUuid(String resourceUuid) {
        this.resourceUuid = resourceUuid;
    }
}
