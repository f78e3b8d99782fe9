/*
 * Works out where the process runs from a properties file. The file's text is read once into a
 * static cache and then searched for pod id markers. getSource maps the known space markers to
 * 3dspace, the drive marker to 3ddrive and any other pod id to its name, and an unreadable file
 * defaults to 3dspace. Both public lookups are synchronized, which also guards the lazy read in
 * init, so the file is read at most once per class load and later edits to it are not seen.
 */
package com.lanvebex.derived_object.source;

import com.lanvebex.derived_object.ENV_VARIABLES;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceDetector {

    /**
     * Holds the file text after the first init, or one of the two sentinels below; null means the
     * file has not been read yet.
     */
    private static String spc = null;
    /**
     * The sentinels are compared by reference, since spc is assigned these exact constants, so a
     * file whose text happens to equal one of these words still counts as content.
     */
    private static final String NO_FILE_FOUND = "NO_FILE_FOUND";
    private static final String INIT_FAILED = "INIT_FAILED";
    public static final String THREEDSPACE = "3dspace";
    public static final String THREEDDRIVE = "3ddrive";
    private static final String drivetoken = "podid=3DDrive_";
    private static final String spacetoken1 = "podid=EV6MTNDB_";
    private static final String spacetoken2 = "podid=EV6MT_";
    private static final String spacetoken3 = "podid=EV6MTNDBACAD_";
    private static final String spacetoken4 = "podid=EV6MTACAD_";
    public static final String PROP_FILE_PATH = "/mnt/messaging.properties";

    /**
     * Returns true only when that setting is enabled and its value is exactly EV6MTNDB or EV6MT;
     * any other value, including the ACAD pod names that getSource treats as space, gives false.
     */
    public static boolean areWeOnSpaceBasedOnMxEnvSh() {

        if(ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.isEnabled) {
            return (ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.value.equals("EV6MTNDB") || ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.value.equals("EV6MT"));
        }
        return false;
    }

    /* Return true if the property file declares a pod id */
    public static synchronized boolean areWeOnCloudBasedOnPropFile() {
        init();
        // A missing or unreadable file counts as not on cloud.
        if (spc != NO_FILE_FOUND && spc != INIT_FAILED) {
            return spc.contains("podid=");
        }
        return false;
    }

    /**
     * Called only from the two synchronized methods, which keeps the null check and the assignment
     * from racing between threads.
     */
    private static void init() {
        if(spc == null) {
            try {
                spc = new String(Files.readAllBytes(Paths.get(PROP_FILE_PATH)));
            } catch (IOException e) {
                spc = NO_FILE_FOUND;
            } finally {
                // spc is still null here only when something other than an IOException escaped the
                // read; the sentinel then stops later calls from trying the file again.
                if(spc == null) {
                    spc = INIT_FAILED;
                }
            }
        }
    }

    /* Return 3dspace, 3ddrive or the pod name found in the property file */
    public static synchronized String getSource(Logger logger) {

        init();

        if(spc == NO_FILE_FOUND || spc == INIT_FAILED) {
            logger.warn("Failed to read property file messaging.properties, defaulting to 3dspace");
            return THREEDSPACE;
        }

        // The four space markers are checked before the drive marker, so a file that contains both
        // yields 3dspace.
        if(spc.contains(spacetoken1) || spc.contains(spacetoken2) || spc.contains(spacetoken3) || spc.contains(spacetoken4)) {
            return THREEDSPACE;
        }

        if(spc.contains(drivetoken)) {
            return THREEDDRIVE;
        }

        logger.error("We are running outside space or drive, which is not supported !!!");
        // Returns the text between the first "podid=" and the next underscore. For example,
        // "podid=ABC_1" gives "ABC". Without both, it defaults to 3dspace as for an unreadable file.
        if(!spc.contains("podid=") || spc.indexOf("_", spc.indexOf("podid=")) < 0) {
            return THREEDSPACE;
        }
        return spc.substring(spc.indexOf("podid=") + 6).substring(0, spc.substring(spc.indexOf("podid=") + 6).indexOf("_"));
    }


    /**
     * Prints the detected source and the cloud flag for a manual check.
     */
    public static void main(String ... argv) {
        System.out.println(getSource(LoggerFactory.getLogger(SourceDetector.class)));
        System.out.println(areWeOnCloudBasedOnPropFile());
    }
}
