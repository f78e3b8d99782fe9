/*
 * Static Log for DerivedObjectsMQLClientSideSemX.log, created in java.io.tmpdir when the class
 * loads and replaced by redirectLogging.
 */
package com.lanvebex.derived_object.logger;

public class MQLClientSideSemX {

	public static Log log = new Log(Log.LOG_NAMES.MQLClientSideSemX, Log.getTMPfile(), MQLClientSideSemX.class);

	public static void redirectLogging(final String destinationFolder) {
		log = new Log(Log.LOG_NAMES.MQLClientSideSemX, destinationFolder, MQLClientSideSemX.class);
	}
}
