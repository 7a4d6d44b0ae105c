package jp.co.ricoh.dsdk.service.util;

import org.osgi.framework.BundleContext;

/**
 * Stand-in for the device SDK's ServerContext, which no registry serves: only the member the IBS
 * bundles call. A property such as "home" is the framework property of that name, which Felix
 * also looks up among the JVM's system properties (-Dhome=folder).
 */
public class ServerContext {

	public static Object getProperty(BundleContext aBundleContext, String aName) {
		return aBundleContext.getProperty(aName);
	}
}
