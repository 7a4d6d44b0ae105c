package jp.co.ricoh.dsdk.system;

/**
 * Stand-in for the device SDK's SystemInfo, which no registry serves: only the member the IBS
 * bundles call. A device property such as "dsdk.machine.serialcode" is the JVM system property
 * of that name (-Ddsdk.machine.serialcode=serial).
 */
public class SystemInfo {

	public String getProperty(String aName) {
		return System.getProperty(aName);
	}
}
