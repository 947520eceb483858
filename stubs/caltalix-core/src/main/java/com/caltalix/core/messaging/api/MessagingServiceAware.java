// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.messaging.api;

public interface MessagingServiceAware {

    void setMessagingService(MessagingService messagingService);

}
