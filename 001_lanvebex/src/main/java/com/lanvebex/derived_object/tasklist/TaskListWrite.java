/*
 * Writes task files into the Kind folders and enforces each Kind's size limit through the shared
 * counters. Each body is written under a temporary name and then renamed, which keeps half-written
 * files from readers, since they skip the temporary extension. The constructor recounts every
 * folder, so the counters start from what is on disk.
 */
package com.lanvebex.derived_object.tasklist;

import com.lanvebex.thbbuilderclient.statusList.StatusListException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class TaskListWrite extends TaskList {

    public TaskListWrite(String dir, Logger logger) {
        super(dir);
        for( Kind k : Kind.values()) {
            k.updateCounter(super.getFolderForKind(k), logger);
        }
    }

    /**
     * When the counter has reached MAX_SIZE, the folder is recounted under the counter's lock
     * before the task is refused. For REPS, a counter at 150000 with 149990 files left on disk
     * drops to 149990, and the task is accepted. The counter is raised only after the file is in
     * place, so a failed write is not counted.
     */
    public void submitTask(byte[] bodyBytes, Logger logger, Kind kind) throws StatusListException {
        String fileid = fileid();
        synchronized (kind.counter) {
            if (kind.counter.get() >= kind.MAX_SIZE) {
                kind.updateCounter(super.getFolderForKind(kind), logger);
            }
        }

        if(kind.counter.get() >= kind.MAX_SIZE) {
            throw new StatusListException("Failed to submit task to the status list " + kind.name() + " as it is already full (" + kind.counter + ")!");
        }

        submit(super.getFolderForKind(kind), fileid, bodyBytes);
        kind.counter.incrementAndGet();
        logger.info("Submitted {} file with id {} to the tasklist !", kind.name(), fileid);
    }

    private void submit(final Path folder, final String mwId, byte[] content) throws StatusListException{
        try{
            final Path tmpPath = folder.resolve(mwId + TMP_EXT);
            final Path taskPath = folder.resolve(mwId);
            Files.write(tmpPath, content, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
            // Readers see the file only under its final name, so it appears complete; with no
            // options, move fails if that name already exists, and the error becomes a
            // StatusListException.
            Files.move(tmpPath,taskPath);
        }
        catch (IOException e){
            throw new StatusListException(e);
        }
    }


    private final AtomicLong fileID = new AtomicLong(0l);
    /**
     * Joins the wall-clock millis, nanoTime and a per-writer sequence number as decimal digits;
     * the sequence number changes on every call on the same writer.
     */
    private String fileid(){
        return Long.toString(System.currentTimeMillis()) + Long.toString(System.nanoTime()) + Long.toString(fileID.incrementAndGet());
    }
    public static final String TMP_EXT = ".tmp";

}
