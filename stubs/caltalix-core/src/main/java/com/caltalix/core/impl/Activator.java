// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.impl;

import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.communication.api.CommunicationServicesAware;
import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.api.MessagingServiceAware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Prints the log, hands the mapping, messaging and communication services to the services
 * registered as aware of them, and runs the web server.
 */
public class Activator implements BundleActivator {

    private static LogServiceTracker logServiceTracker;

    private final List<ServiceTracker<?, ?>> trackers = new ArrayList<>();
    private LogReaderService logReader;
    private final LogListener printer = entry -> System.out.println(entry.getLogLevel() + " "
            + entry.getBundle().getSymbolicName() + ": " + entry.getMessage());
    private WebServer webServer;

    static void log(int level, String message) {
        logServiceTracker.getService().log(level, message);
    }

    @Override
    public void start(BundleContext context) throws Exception {
        logServiceTracker = new LogServiceTracker(context);
        logServiceTracker.open();
        logReader = context.getService(context.getServiceReference(LogReaderService.class));
        logReader.addLogListener(printer);

        MappingService mappingService = new JacksonMappingService();
        MessagingService messagingService = new SynchronousMessagingService(context);
        Map<String, CommunicationService> communicationServices = Map.of(
                HttpCommunicationService.NAME, new HttpCommunicationService(messagingService));

        inject(context, MappingServiceAware.class, (aware, reference) -> aware.setMappingService(mappingService));
        inject(context, MessagingServiceAware.class, (aware, reference) -> aware.setMessagingService(messagingService));
        inject(context, CommunicationServicesAware.class, (aware, reference) -> {
            Map<String, CommunicationService> named = new HashMap<>();
            for (String name : (String[]) reference.getProperty("services")) {
                if (communicationServices.containsKey(name)) {
                    named.put(name, communicationServices.get(name));
                }
            }
            aware.setCommunicationService(named);
        });

        webServer = new WebServer(context);
    }

    private <T> void inject(BundleContext context, Class<T> type, BiConsumer<T, ServiceReference<T>> injection) {
        ServiceTracker<T, T> tracker = new ServiceTracker<>(context, type, null) {
            @Override
            public T addingService(ServiceReference<T> reference) {
                T service = super.addingService(reference);
                injection.accept(service, reference);
                return service;
            }
        };
        trackers.add(tracker);
        tracker.open();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        webServer.stop();
        trackers.forEach(ServiceTracker::close);
        logReader.removeLogListener(printer);
        logServiceTracker.close();
    }

}
