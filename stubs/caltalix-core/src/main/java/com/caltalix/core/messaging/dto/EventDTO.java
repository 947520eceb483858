// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.messaging.dto;

public class EventDTO {

    private String from;
    private String body;

    public String getFrom() {
        return from;
    }

    public EventDTO setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getBody() {
        return body;
    }

    public EventDTO setBody(String body) {
        this.body = body;
        return this;
    }

}
