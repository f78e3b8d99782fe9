/*
 * Shared Log for DerivedObjectsMQLClientSideStatusList.log, starting in java.io.tmpdir; after
 * redirectLogging, readers of log get the Log for the new folder.
 */
package com.lanvebex.derived_object.logger;

public class MQLClientSideStatusList {

	public static Log log = new Log(Log.LOG_NAMES.MQLClientSideStatusList, Log.getTMPfile(), MQLClientSideStatusList.class);

	public static void redirectLogging(final String destinationFolder) {
		log = new Log(Log.LOG_NAMES.MQLClientSideStatusList, destinationFolder, MQLClientSideStatusList.class);
	}
}
