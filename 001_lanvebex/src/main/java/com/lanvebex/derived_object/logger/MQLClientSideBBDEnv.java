/*
 * Holds a shared Log for the BBDEnvMQLClientSide.log file, written under java.io.tmpdir until
 * redirectLogging replaces it.
 */
package com.lanvebex.derived_object.logger;

public class MQLClientSideBBDEnv {

	public static Log log = new Log(Log.LOG_NAMES.MQLClientSideBBDEnv, Log.getTMPfile(), MQLClientSideBBDEnv.class);

	public static void redirectLogging(final String destinationFolder) {
		log = new Log(Log.LOG_NAMES.MQLClientSideBBDEnv, destinationFolder, MQLClientSideBBDEnv.class);
	}
}
