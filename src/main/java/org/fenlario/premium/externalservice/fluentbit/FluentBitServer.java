/*
 * Marker interface that types the fluent-bit service as an external service.
 */
package org.fenlario.premium.externalservice.fluentbit;

import org.fenlario.core.externalservice.ExternalService;

public interface FluentBitServer extends ExternalService {
}
