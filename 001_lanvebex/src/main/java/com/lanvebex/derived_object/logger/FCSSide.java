package com.lanvebex.derived_object.logger;

import com.lanvebex.derived_object.os.OS;

/**
 * Main interaction point for derived objects - FCS Side code.
 */
public class FCSSide {

	/**
	 * The logger for this extension. See Log javadoc.
	 */
	public static Log log = null;

	/**
	 * Temporary file system helper. If this is null, FCSSide.initLogging was not called.
	 */
	public static OS.TMPFS tmpfs = null;
	
	/**
	 * Initializes DerivedObjects logging. This should be called before anything else on the FCSSide as early as possible. 
	 * @param destinationFolder folder in which the log file is written
	 */
	public synchronized static void initLogging(final String destinationFolder) {
		// Later calls return early, so the first destination folder wins. Synchronized keeps
		// concurrent callers from each building a Log and TMPFS.
		if(log != null && tmpfs != null) {
			return;
		}
		log = new Log(Log.LOG_NAMES.FCSSide, destinationFolder, FCSSide.class);
		// Built after log because it takes the already configured logger.
		tmpfs = new OS.TMPFS(log.logger);
	}
}
