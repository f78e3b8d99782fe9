/*
 * Consumes task files from a single folder, or from a primary folder plus a secondary retry
 * folder, and decodes each file's Base64 content into a protobuf MessageWrapper. waitForMW blocks
 * until a file is found, then reads and decodes it and returns it with its path. The file stays on
 * disk until acknowledge deletes it, so a later rescan by the watcher can hand it out again before
 * then. With two folders the primary is polled first, and the retry folder is used when the
 * primary is idle or is forced in periodically after a long busy run. The scheduling counters are
 * plain fields, so each instance must be used from a single thread.
 */
package com.lanvebex.derived_object.tasklist;

import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.logger.MQLClientSideTaskList;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;

public class TaskListRead extends TaskList implements AutoCloseable {

    /**
     * Pairs a decoded message with its file so that acknowledge knows which file to delete.
     */
    public static class TLMessage {
        public final MessageWrapper mw;
        public final Path p;

        protected TLMessage(MessageWrapper mw, Path mwPath) {
            this.mw = mw;
            this.p = mwPath;
        }

    }

    //NB : NOT THREAD SAFE.


    private final FSWatcher wsPrimaryWatcher;
    /**
     * Present only when the reader is built through the two-folder factory.
     */
    private final Optional<FSWatcher> wsSecondaryWatcher;

    private final Path primaryFolder;
    private final Optional<Path> secondaryFolder;

    /**
     * Selects the assembly decoder; it is always false with a retry folder, since that constructor
     * rejects ASSEMBLIES.
     */
    private final boolean isAssembly;

    private static final Base64.Decoder dec = Base64.getDecoder();

    /**
     * Poll timeouts in two-folder mode: one empty round costs about 3 s, 2 s on the primary and
     * then 1 s on the retry folder.
     */
    private static final long MAX_WAIT_PRIMARY_QUEUE_IDLE = 2000;
    private static final long MAX_WAIT_SECONDARY_QUEUE_IDLE = 1000;


    /**
     * Neither kind may be ASSEMBLIES, and messages from both folders are decoded as reps.
     */
    protected TaskListRead(String baseDir, Kind kind, Kind secondaryRetryQueueKind) throws IClient.ClientException {
        super(baseDir);
        if (kind == Kind.ASSEMBLIES || secondaryRetryQueueKind == Kind.ASSEMBLIES)
            throw new IllegalArgumentException("Kind.ASSEMBLIES unsupported for secondary retry queue");
        MQLClientSideTaskList.log.logger.info("Requested to watch primaryKind : {}, secondaryKind : {} ... ", kind, secondaryRetryQueueKind);
        this.primaryFolder = super.getFolderForKind(kind);
        this.secondaryFolder = Optional.of(super.getFolderForKind(secondaryRetryQueueKind));

        this.wsPrimaryWatcher = new FSWatcher(this.primaryFolder);
        this.isAssembly = false;

        this.wsSecondaryWatcher = Optional.of(new FSWatcher(this.secondaryFolder.get()));
        MQLClientSideTaskList.log.logger.info("Starting to watch primaryKind : {}, secondaryKind : {} ... ", kind, secondaryRetryQueueKind);

    }

    public static TaskListRead makeTasklistReadClientWithSecondaryRetryQueue(String baseDir, Kind kind, Kind secondaryRetryQueueKind) throws IClient.ClientException {
        return new TaskListRead(baseDir, kind, secondaryRetryQueueKind);
    }

    /**
     * Builds a single-folder reader; ASSEMBLIES is allowed here and switches decoding to the
     * assembly format.
     */
    public TaskListRead(String baseDir, Kind kind) throws IClient.ClientException {
        super(baseDir);
        this.primaryFolder = super.getFolderForKind(kind);
        this.wsPrimaryWatcher = new FSWatcher(this.primaryFolder);
        this.isAssembly = kind == Kind.ASSEMBLIES;

        this.wsSecondaryWatcher = Optional.empty();
        this.secondaryFolder = Optional.empty();
        MQLClientSideTaskList.log.logger.info("Starting to watch {} ... ", kind);
    }

    /**
     * Deleting the file is what removes the task for good; acknowledging the same message twice
     * fails with a ClientException because the file is already gone.
     */
    public void acknowledge(TLMessage msg) throws IClient.ClientException {
        try{
            Files.delete(msg.p); //will throw NoSuchFileException if not found
        }
        catch (IOException e){
            //This exception is removing the path, NOT an IO error while reading !!!
            throw new IClient.ClientException(e);
        }
    }

    /**
     * Counts paths taken from the primary in a row; a path from the retry folder resets it to 0.
     */
    private long consecutive_primary_calls = 0;
    /**
     * Counts checks made while the primary has been busy, and is used to send every tenth check to
     * the retry folder.
     */
    private int retry_every_counter = 0;
    //Yes... this method is not thread safe.
    private static final int FORCE_SECONDARY_CALL_EVERY = 10;
    /**
     * Blocks until a message is available. Any read or decode failure is reported as
     * ClientException, and a file that does not decode is removed.
     */
    public TLMessage waitForMW() throws IClient.ClientException {
        Path mwPath = null;
        try{
            if(wsSecondaryWatcher.isPresent()){
                Path wPath = null;
                boolean primaryCall = false;
                while(wPath == null){
                    // After more than 100 primary results in a row, every tenth check goes
                    // straight to the retry folder. The counter is tested at 0, which matches, and
                    // is reset to 1; tests at 1 through 9 then fail, and the test at 10 matches
                    // and resets it to 1 again. At 100 or fewer, the short circuit leaves the
                    // counter untouched.
                    if(consecutive_primary_calls > 100 && retry_every_counter++ % FORCE_SECONDARY_CALL_EVERY == 0) {
                        retry_every_counter = retry_every_counter % FORCE_SECONDARY_CALL_EVERY;
                        wPath = wsSecondaryWatcher.get().waitForPathCreateEventTimed(MAX_WAIT_SECONDARY_QUEUE_IDLE);
                        primaryCall = false;
                    }
                    else{
                        // An idle primary falls through to the retry folder, so retries are taken
                        // only when the primary has nothing or on the forced turn above.
                        wPath = wsPrimaryWatcher.waitForPathCreateEventTimed(MAX_WAIT_PRIMARY_QUEUE_IDLE);
                        primaryCall = true;
                        if(wPath == null) {
                            wPath = wsSecondaryWatcher.get().waitForPathCreateEventTimed(MAX_WAIT_SECONDARY_QUEUE_IDLE);
                            primaryCall = false;
                        }

                    }

                    // When both watchers return null the loop runs again, so the call blocks until
                    // some folder has a file.
                    if(wPath != null){
                        if(primaryCall){
                            consecutive_primary_calls+=1;
                        }
                        break;
                    }

                }

                // The path is rebuilt from its file name against the folder it came from, which
                // primaryCall records.
                if(primaryCall)
                    mwPath = primaryFolder.resolve(wPath.getFileName());
                else {
                    consecutive_primary_calls = 0;
                    mwPath = secondaryFolder.get().resolve(wPath.getFileName());
                }
            }
            else mwPath = primaryFolder.resolve(wsPrimaryWatcher.waitForPathCreateEvent().getFileName());

            // The file holds Base64 text; decode throws IllegalArgumentException when it is not
            // valid Base64, and that is caught below together with protobuf parse errors.
            final byte[] mwContent = Files.readAllBytes(mwPath);


            if(isAssembly) {
                return new TLMessage(MessageWrapper.ForAssemblies.fromProtoBytes(dec.decode(mwContent)), mwPath);
            }
            else {
                return new TLMessage(MessageWrapper.ForReps.fromProtoBytes(dec.decode(mwContent)), mwPath);
            }
        }catch(InvalidProtocolBufferException|IllegalArgumentException e){
            // Content that does not decode never will, so the file is removed rather than handed
            // out again on every scan.
            MQLClientSideTaskList.log.logger.error("Removing task file {} that does not decode : ", mwPath, e);
            try{
                Files.deleteIfExists(mwPath);
            }
            catch (IOException e1){
                // A failed delete is attached to the decode error, so the caller receives both.
                e.addSuppressed(e1);
            }
            throw new IClient.ClientException(e);
        }catch(IOException e){
            // Read failures, including a file removed between the scan and the read, leave the
            // file alone and surface as ClientException.
            throw new IClient.ClientException(e);
        }
    }

    @Override
    public void close() throws Exception {
        Exception caught = null;
        try{
            wsPrimaryWatcher.close();
        }
        catch(Exception e ){
            caught = e;
        }

        if(wsSecondaryWatcher.isPresent())
            wsSecondaryWatcher.get().close();

        if(caught != null)
            throw caught;

        MQLClientSideTaskList.log.logger.info("Closed watcher.");

    }


}
