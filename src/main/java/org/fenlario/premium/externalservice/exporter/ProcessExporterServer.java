/*
 * Marker type for the process exporter; adds nothing to ExternalService.
 */
package org.fenlario.premium.externalservice.exporter;

import org.fenlario.core.externalservice.ExternalService;

public interface ProcessExporterServer extends ExternalService {

}
