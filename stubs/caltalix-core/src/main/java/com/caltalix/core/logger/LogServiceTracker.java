// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.logger;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class LogServiceTracker extends ServiceTracker<LogService, LogService> {

    public LogServiceTracker(BundleContext context) {
        super(context, LogService.class, null);
    }

}
