// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.communication.api;

import java.util.Map;

/**
 * Registered with a "services" property naming the communication services it needs.
 */
public interface CommunicationServicesAware {

    void setCommunicationService(Map<String, CommunicationService> services);

}
