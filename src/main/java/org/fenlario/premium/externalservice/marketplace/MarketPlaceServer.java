/*
 * Marker type for the marketplace server service; it adds nothing to ExternalService.
 */
package org.fenlario.premium.externalservice.marketplace;

import org.fenlario.core.externalservice.ExternalService;

public interface MarketPlaceServer extends ExternalService {
}
