/*
 * Bundle activator that keeps the BundleContext and a LogServiceTracker in static fields for the
 * other classes here, then registers the module's web services and its update logic. A single
 * Updater instance is handed to UpdateWS and Timer and also registered on its own. All
 * registrations share one properties dictionary, so keys are put, replaced or removed between
 * registerService calls to shape what each service receives.
 */
package com.caltalix.mgmt.modules;

import com.caltalix.core.communication.api.CommunicationServicesAware;
import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.core.webserver.api.HTTPService;
import com.caltalix.mgmt.modules.update.ManualEventWS;
import com.caltalix.mgmt.modules.update.Timer;
import com.caltalix.mgmt.modules.update.UpdateWS;
import com.caltalix.mgmt.modules.update.Updater;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

/**
 * Registers the module, message and update {@link HTTPService} web services and the updater.
 */
public class Activator implements BundleActivator {

    /**
     * Set in start and cleared in stop; ModuleWS, Updater and the other classes read it through
     * getContext, so they only work while this bundle is started.
     */
    private static BundleContext context;
    
    private static LogServiceTracker logServiceTracker;

    public static BundleContext getContext() {
        return context;
    }
    
    public static LogService getLog() {
        return logServiceTracker == null ? null : logServiceTracker.getService();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bundleContext) throws Exception {
        Activator.context = bundleContext;
        logServiceTracker = new LogServiceTracker(context);
        logServiceTracker.open();
        
        // Reused across all registrations, so a key put for one service stays in the dictionary
        // until it is removed or overwritten.
        Dictionary<String, Object> properties = new Hashtable<>();
        
        properties.put("path", "/caltalix/module");
        properties.put("auth", "true");
        ModuleWS ws = new ModuleWS();
        context.registerService(HTTPService.class, ws, properties);
        // The same ModuleWS object is also registered as MappingServiceAware, which is how its
        // mappingService gets set before get or post can use it.
        context.registerService(MappingServiceAware.class, ws, null);
        
        
        // Built only after the context is stored, because its constructor reads the
        // caltalix.repository framework property through Activator.
        Updater updateService = new Updater();
        
        properties.put("path", "/caltalix/message");
        properties.put("auth", "true");
    	context.registerService(new String[] {HTTPService.class.getName(),MessagingServiceAware.class.getName()}, new ManualEventWS(), properties);
    	properties.remove("path");
    	properties.remove("auth");
    	
    	properties.put("path", "/caltalix/update");
        properties.put("auth", "true");
    	context.registerService(new String[] {HTTPService.class.getName(),MappingServiceAware.class.getName()}, new UpdateWS(updateService), properties);
    	properties.remove("path");
    	properties.remove("auth");
    	
        // The services value names the communication service that Updater.update later looks up by
        // that same key.
        properties.put("topic", new String[] { "in.http.caltalix-framework", "in.http.caltalix-applications"});
        properties.put("services", new String[] {"com.caltalix.service.io.http"});
        context.registerService(new String[] {MappingServiceAware.class.getName(), CommunicationServicesAware.class.getName(), MessageConsumer.class.getName()}, updateService, properties);
        
        properties.put("topic", new String[]{"timer.hourly", "custom.repository.update"});
    	context.registerService(new String[] {MessageConsumer.class.getName()}, new Timer(updateService), properties);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bundleContext) throws Exception {
        // Services registered in start are not unregistered here, because the framework removes a
        // bundle's services when it stops.
        logServiceTracker.close();
        Activator.context = null;
    }

}
