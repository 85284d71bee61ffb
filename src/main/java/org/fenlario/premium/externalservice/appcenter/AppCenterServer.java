/*
 * Marker type for the app center external service, adding no methods.
 */
package org.fenlario.premium.externalservice.appcenter;

import org.fenlario.core.externalservice.ExternalService;

public interface AppCenterServer extends ExternalService {

}
