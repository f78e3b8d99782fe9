/*
 * Polls one folder for task files on a timer rather than through file system events. Each scan
 * lists up to 1000 entries into a buffer, skipping names that end in the temporary extension, and
 * callers take paths one at a time from the end of that buffer. A scan runs only while the buffer
 * is empty, so buffered paths are handed out before the folder is listed again. Nothing is deleted
 * here, so a file left in place is listed again on a later scan until something deletes it.
 */
package com.lanvebex.derived_object.tasklist;

import com.lanvebex.derived_object.logger.MQLClientSideTaskList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FSWatcher implements AutoCloseable {
    public final Path folder;

    /**
     * Paths from the last scan that have not been handed out yet; taking them from the end
     * reverses the listing order within a batch.
     */
    private List<Path> alreadyRetrievedPaths = new ArrayList<>();

    private static final long SLEEP_DELAY_PATHCREATE_WATCH_MS = 100;
    public static final int MAX_BUFFER_SIZE = 1000;

    public FSWatcher(Path folder){
        this.folder = folder;
    }


    //can throw IO exception here
    private void fillBuffer() throws IOException{
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            int count = 0;
            for (Path pt : stream) {
                if (pt.getFileName().toString().endsWith(TaskListWrite.TMP_EXT))
                    continue;
                alreadyRetrievedPaths.add(pt);
                count++;
                // The cap bounds the memory one scan uses; the rest of a large folder is picked up
                // by later scans.
                if (count == MAX_BUFFER_SIZE)
                    break;
            }
        }
    }

    private Path popPathFromBufferedList(){
        // Callers check that the buffer is non-empty first, since get on an empty list throws.
        Path ret =  alreadyRetrievedPaths.get(alreadyRetrievedPaths.size() - 1);
        alreadyRetrievedPaths.remove(alreadyRetrievedPaths.size() - 1);

        MQLClientSideTaskList.log.logger.info("Received new file path : {}.", ret);
        return ret;
    }

    /**
     * Returns null when no file appears within the time limit; a timeout of -1 waits without
     * limit.
     */
    public Path waitForPathCreateEventTimed(long timeOutMs) throws IOException{

        long total = 0;
        while (alreadyRetrievedPaths.isEmpty() && (total < timeOutMs || timeOutMs == -1)) {
            long sta = System.currentTimeMillis();
            try{
                fillBuffer();
                Thread.sleep(SLEEP_DELAY_PATHCREATE_WATCH_MS);
            }
            catch (InterruptedException e){
                // The flag stays set and the wait ends, so the caller sees the shutdown request.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while watching " + folder);
            }

            long end = System.currentTimeMillis();
            // Each pass adds at least 10 ms, so the loop ends even if the clock does not advance;
            // with a 2000 ms timeout and passes of about 100 ms, the folder is scanned about 20
            // times.
            total += Math.max(end - sta, SLEEP_DELAY_PATHCREATE_WATCH_MS/10);

        }
        return (!alreadyRetrievedPaths.isEmpty())?popPathFromBufferedList():null;
    }

    //can throw IO exception here
    public Path waitForPathCreateEvent()throws IOException{
        while (alreadyRetrievedPaths.isEmpty()) {
            try{
                fillBuffer();
                Thread.sleep(SLEEP_DELAY_PATHCREATE_WATCH_MS);
            }
            catch (InterruptedException e){
                // The flag stays set and the wait ends, so the caller sees the shutdown request.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while watching " + folder);
            }

        }
        return popPathFromBufferedList();
    }

    @Override
    public void close() throws Exception {
    }

}
