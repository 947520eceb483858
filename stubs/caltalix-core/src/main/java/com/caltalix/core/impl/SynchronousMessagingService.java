// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.impl;

import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.dto.EventDTO;

import java.util.Arrays;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Delivers each message at once to every consumer whose "topic" property holds its topic.
 */
class SynchronousMessagingService implements MessagingService {

    private final BundleContext context;

    SynchronousMessagingService(BundleContext context) {
        this.context = context;
    }

    @Override
    public boolean publishMessage(String topic, EventDTO event) {
        int received = 0;
        try {
            for (ServiceReference<MessageConsumer> reference : context.getServiceReferences(MessageConsumer.class, null)) {
                Object topics = reference.getProperty("topic");
                if (!Arrays.asList(topics instanceof String[] ? (String[]) topics : new Object[] {topics}).contains(topic)) {
                    continue;
                }
                MessageConsumer consumer = context.getService(reference);
                try {
                    consumer.push(event, topic);
                    received++;
                } catch (RuntimeException e) {
                    Activator.log(LogService.LOG_WARNING, "consumer of " + topic + " failed: " + e);
                } finally {
                    context.ungetService(reference);
                }
            }
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
        Activator.log(LogService.LOG_DEBUG, "published " + topic + " to " + received + " consumers");
        return received > 0;
    }

}
