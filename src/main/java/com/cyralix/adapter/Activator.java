package com.cyralix.adapter;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/***
 * Starts the adapter plugin and gives access to the services of the platform.
 */
public class Activator implements BundleActivator {

	private static BundleContext context;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}

	/**
	 * Returns null when the plugin is not started or no such service is registered.
	 */
	public static <T> T getService(Class<T> clazz) {
		if (context == null)
			return null;
		ServiceReference<T> ref = context.getServiceReference(clazz);
		if (ref == null)
			return null;
		return context.getService(ref);
	}
}
