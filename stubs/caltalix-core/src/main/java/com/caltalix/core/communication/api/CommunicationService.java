// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.communication.api;

import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.messaging.dto.EventDTO;

public interface CommunicationService {

    void sendMessage(AddressDTO address, EventDTO event);

}
