// Stands in for the platform's AccountResourceRefVO attribute names.
package org.fenlario.header.identity;

public class AccountResourceRefVO_ {
    public static final String accountUuid = "accountUuid";
    public static final String resourceUuid = "resourceUuid";
}
