/*
 * Marker type for ZSExporter; adds nothing to ExternalService.
 */
package org.fenlario.premium.externalservice.exporter;

import org.fenlario.core.externalservice.ExternalService;

public interface ZSExporterServer extends ExternalService {

}
