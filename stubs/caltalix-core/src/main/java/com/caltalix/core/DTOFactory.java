// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core;

import com.caltalix.core.crypto.api.CipherMode;
import com.caltalix.core.messaging.dto.EventDTO;

public class DTOFactory {

    /**
     * Builds an event from its sender and body; the stand-in sends plain text only.
     */
    public static EventDTO createEvent(String to, String from, String subject, CipherMode cipherMode, String body) {
        return new EventDTO().setFrom(from).setBody(body);
    }

}
