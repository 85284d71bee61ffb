// Stands in for the platform's query filter extension.
package org.fenlario.header.query;

public interface QueryBelongFilter {
    String filterName();

    String convertFilterNameToZQL(String filterName);
}
