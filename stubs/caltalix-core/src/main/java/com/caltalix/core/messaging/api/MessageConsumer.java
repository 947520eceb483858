// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.messaging.api;

import com.caltalix.core.messaging.dto.EventDTO;

/**
 * Registered with a "topic" property naming the topics it receives.
 */
public interface MessageConsumer {

    void push(EventDTO event, String topic);

}
