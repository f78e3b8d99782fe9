package com.lanvebex.derived_object.logger;

/**
 * This class holds the logger for DerivedObjects on the MQL client side.
 * If not redirected, it logs to the tmp folder.
 * 
 */
public class MQLClientSide {

	/**
	 * Built when the class loads, so logging to the tmp folder works before any redirect.
	 */
	public static Log log = new Log(Log.LOG_NAMES.MQLClientSide, Log.getTMPfile(), MQLClientSide.class);
	
	/**
	 * Replaces the Log with a new one for the folder. The tmp-folder instance is never closed.
	 */
	public static void redirectLogging(final String destinationFolder) {
		log = new Log(Log.LOG_NAMES.MQLClientSide, destinationFolder, MQLClientSide.class);
	}
}
