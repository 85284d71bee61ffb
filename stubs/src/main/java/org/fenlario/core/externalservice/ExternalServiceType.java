// Stands in for the platform's ExternalServiceType.
package org.fenlario.core.externalservice;

public class ExternalServiceType {
    private final String typeName;

    public ExternalServiceType(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }
}
