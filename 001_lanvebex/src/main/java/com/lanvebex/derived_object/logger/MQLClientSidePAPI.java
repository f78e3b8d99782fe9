/*
 * Static Log for DerivedObjectsMQLClientSidePAPI.log, first created in java.io.tmpdir.
 */
package com.lanvebex.derived_object.logger;

public class MQLClientSidePAPI {

	public static Log log = new Log(Log.LOG_NAMES.MQLClientSidePAPI, Log.getTMPfile(), MQLClientSidePAPI.class);
	
	/**
	 * Under logback, the shared class logger loses its earlier appenders here.
	 */
	public static void redirectLogging(final String destinationFolder) {
		log = new Log(Log.LOG_NAMES.MQLClientSidePAPI, destinationFolder, MQLClientSidePAPI.class);
	}
}
