// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.messaging.api;

import com.caltalix.core.messaging.dto.EventDTO;

public interface MessagingService {

    /**
     * Returns true when at least one consumer received the event.
     */
    boolean publishMessage(String topic, EventDTO event);

}
