/*
 * Starts the bundle by opening a log service tracker, then creates a TimeController and registers
 * it as a MessagingServiceAware service. Stopping halts the controller's thread and closes the
 * tracker. Static getters give other bundle code the context and current log service, and getLog
 * returns null before start has run.
 */
package com.caltalix.mgmt.timer;

import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.mgmt.timer.impl.TimeController;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

public class Activator implements BundleActivator {

    private static BundleContext   context;

    private static LogServiceTracker logServiceTracker;

    private TimeController timeController;


    public static LogService getLog()
    {
        return logServiceTracker == null ? null : logServiceTracker.getService();
    }

    public static BundleContext getContext()
    {
        return context;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        Activator.context = context;
        logServiceTracker = new LogServiceTracker(context);
        logServiceTracker.open();

        timeController = new TimeController();
        // Registered with no properties; the controller publishes nothing until
        // setMessagingService supplies a service.
        context.registerService(MessagingServiceAware.class, timeController, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        timeController.stop();
        logServiceTracker.close();
        Activator.context = null;
    }

}
