/*
 * Static Log for DerivedObjectsMQLClientSideTaskList.log, in java.io.tmpdir until redirectLogging;
 * an unwritable destination also falls back there.
 */
package com.lanvebex.derived_object.logger;

public class MQLClientSideTaskList {

	public static Log log = new Log(Log.LOG_NAMES.MQLClientSideTaskList, Log.getTMPfile(), MQLClientSideTaskList.class);

	public static void redirectLogging(final String destinationFolder) {
		log = new Log(Log.LOG_NAMES.MQLClientSideTaskList, destinationFolder, MQLClientSideTaskList.class);
	}
}
