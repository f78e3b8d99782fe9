/*
 * Keeps a static Log writing DerivedObjectsMQLClientSideConso.log to java.io.tmpdir;
 * redirectLogging swaps in a Log for another folder.
 */
package com.lanvebex.derived_object.logger;

public class MQLClientSideConso {

	public static Log log = new Log(Log.LOG_NAMES.MQLClientSideConso, Log.getTMPfile(), MQLClientSideConso.class);

	public static void redirectLogging(final String destinationFolder) {
		log = new Log(Log.LOG_NAMES.MQLClientSideConso, destinationFolder, MQLClientSideConso.class);
	}
}
