/*
 * Lays out the task list on disk as a root folder with one subfolder per Kind, and the constructor
 * creates any that are missing. Each Kind also has a size limit and a counter. Readers and writers
 * subclass this and reach their folders through getFolderForKind. Each counter belongs to its enum
 * constant, so it is shared by every task list in the process rather than held per instance, and
 * it is brought back in line with the disk by counting the files that are not temporary.
 */
package com.lanvebex.derived_object.tasklist;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public abstract class TaskList {

    public static final String DEFAULT_UX_BASEDIR = "/usr/local/SDSO/3DSearchIndexationMessaging/tasklist";

    protected final Path rootpath;

    protected final Path repfolder;
    protected final Path assemblyfolder;
    protected final Path deletefolder;
    protected final Path retryrepfolder;
    protected final Path retrydeletefolder;

    /**
     * MAX_SIZE is the number of files per folder the writer accepts, for example 150000 for REPS.
     */
    public enum Kind {
        DELETES(50000), REPS(150000), RETRYREPS(100000), ASSEMBLIES(100000), RETRYDELETES(40000);

        /**
         * Counts submitted files; it matches the disk only right after updateCounter, since
         * acknowledge deletes files without changing it.
         */
        public final AtomicInteger counter = new AtomicInteger(0);
        public final int MAX_SIZE;

        Kind(int size) {
            this.MAX_SIZE = size;
        }

        /**
         * Replaces the counter with a fresh count of the folder; if listing the folder fails, the
         * error is logged and the old value stays.
         */
        public void updateCounter(Path folder, Logger logger) {
            logger.info("{} jobs have been submitted, checking tasklist size on disk...", MAX_SIZE);
            try {
                counter.set(ls(folder));
            } catch (IOException e) {
                logger.error("Failed to read tl on disk : ", e);
            }
            logger.info("Tasklist size on disk set to {}", counter.get());
        }

    }

    public static final String REP_FOLDER_NAME = "REPS";
    public static final String RETRYREP_FOLDER_NAME = "RETRYREPS";
    public static final String ASSEMBLY_FOLDER_NAME = "ASSEMBLIES";
    public static final String DELETE_FOLDER_NAME = "DELETES";
    public static final String RETRYDELETE_FOLDER_NAME = "RETRYDELETES";


    public Path getFolderForKind(final Kind k) {
        switch (k) {
        case ASSEMBLIES : return assemblyfolder;
        case DELETES : return deletefolder;
        case REPS : return repfolder;
        case RETRYREPS : return retryrepfolder;
        case RETRYDELETES : return retrydeletefolder;
        // Unreachable with the current constants; it only gives the switch a return on every path.
        default : return repfolder;
        }
    }



    /**
     * Counts entries, skipping names that end in the temporary extension so half-written files are
     * left out; subfolders would count as well.
     */
    private static int ls(final Path path) throws IOException {
        int count = 0;
        try(final DirectoryStream<Path> stream = Files.newDirectoryStream(path)){
            for(Path pt : stream){
                if(pt.getFileName().toString().endsWith(TaskListWrite.TMP_EXT))
                    continue;
                count++;
            }
        }
        return count;
    }

    /**
     * Creates the root with any missing parents, then each Kind folder inside it; the results of
     * mkdirs and mkdir are not checked, so a folder that cannot be created shows up only as an
     * IOException when it is first read or written.
     */
    protected TaskList(String baseDir) {
        rootpath = Paths.get(baseDir);
        if(!rootpath.toFile().exists()) {
            rootpath.toFile().mkdirs();
        }

        repfolder = rootpath.resolve(REP_FOLDER_NAME);
        if(!repfolder.toFile().exists()) {
            repfolder.toFile().mkdir();
        }

        assemblyfolder = rootpath.resolve(ASSEMBLY_FOLDER_NAME);
        if(!assemblyfolder.toFile().exists()) {
            assemblyfolder.toFile().mkdir();
        }

        deletefolder = rootpath.resolve(DELETE_FOLDER_NAME);
        if(!deletefolder.toFile().exists()) {
            deletefolder.toFile().mkdir();
        }

        retryrepfolder = rootpath.resolve(RETRYREP_FOLDER_NAME);
        if(!retryrepfolder.toFile().exists()) {
            retryrepfolder.toFile().mkdir();
        }


        retrydeletefolder = rootpath.resolve(RETRYDELETE_FOLDER_NAME);
        if(!retrydeletefolder.toFile().exists()) {
            retrydeletefolder.toFile().mkdir();
        }

    }

}
