// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.impl;

import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.dto.EventDTO;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.osgi.service.log.LogService;

/**
 * GETs the address and publishes the answer on "in.http." + the sender of the event.
 */
class HttpCommunicationService implements CommunicationService {

    static final String NAME = "com.caltalix.service.io.http";

    /** The standard reason phrases (RFC 9110), which a server may word otherwise. */
    private static final Map<Integer, String> REASONS = Map.of(400, "Bad Request", 401, "Unauthorized",
            403, "Forbidden", 404, "Not Found", 500, "Internal Server Error", 502, "Bad Gateway", 503, "Service Unavailable");

    private final MessagingService messagingService;

    HttpCommunicationService(MessagingService messagingService) {
        this.messagingService = messagingService;
    }

    @Override
    public void sendMessage(AddressDTO address, EventDTO event) {
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address.getTo()).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else {
                int code = connection.getResponseCode();
                answer = code + " " + REASONS.getOrDefault(code, connection.getResponseMessage());
            }
        } catch (IOException e) {
            Activator.log(LogService.LOG_WARNING, "no answer from " + address.getTo() + ": " + e);
            return;
        }
        messagingService.publishMessage("in.http." + event.getFrom(), new EventDTO().setFrom(event.getFrom()).setBody(answer));
    }

}
