/*
 * Bundle activator that, on start, stores the bundle context in a static field, opens a log
 * service tracker and registers an authenticated HTTP resource at a fixed path. Other classes
 * reach the context and log through the static getters, while stop closes the tracker and clears
 * the context.
 */
package com.caltalix.mgmt.ui;

import com.caltalix.core.logger.LogServiceTracker;
import com.caltalix.core.webserver.api.HTTPService;
import com.caltalix.core.webserver.api.HTTPServiceResource;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

public class Activator implements BundleActivator {

	private static BundleContext context;

	private static LogServiceTracker logServiceTracker;

	/**
	 * Returns null until start has created the tracker, so callers must handle a missing log.
	 */
	public static LogService getLog() {
		return (logServiceTracker == null) ? null : logServiceTracker
				.getService();
	}

	public static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		logServiceTracker = new LogServiceTracker(Activator.context);
		logServiceTracker.open();

		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put("path", "/caltalix/ui");
		properties.put("auth", "true");

		// Register this bundle's path as a web resource
		Activator.context.registerService(HTTPService.class,
				new HTTPServiceResource() {

					@Override
					public String getLocalPath() {
						// Reads the static context on each call, so a bundle with id 12 maps to
						// "bundle12".
						return "bundle" + context.getBundle().getBundleId();
					}
				}, properties);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		logServiceTracker.close();
		// After this, getContext returns null until the bundle starts again.
		Activator.context = null;
	}
}
