package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.logger.MQLClientSideStatusList;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;

/**
 * Appends status entries to the current write file of a directory and builds the temp file used by
 * compaction.
 */
public class StatusListWriteOnDisk extends StatusListOnDisk implements IStatusListWriteOnDisk {

    /** Number of entries written to a file before switching to the next one */
    public final int MAX_LINES_BEFORE_FILE_SWITCH = 500_000;

    public StatusListWriteOnDisk(String basepath) {
        super(basepath);
    }

    @Override
    public void submit(MessageWrapper m) throws StatusListException {
        // Each task is recorded as IN_WORK once per action of its processing spec.
        for (IDerivedObjectTask t: m.getContent()) {
            for (ConvertActions a: t.getProcessingSpec().actions) {
                update(t.getPhyid(), t.getStreamInfos(), a, ThumbnailRepStatus.IN_WORK, m.tenant, m.isAssembly);
            }
        }
    }

    @Override
    public void update(String phyid, StreamInfos streamInfos, ConvertActions action, ThumbnailRepStatus status, String tenant, boolean isAssembly) throws StatusListException {
        synchronized (REGULAR_LOCK) {
            // The format comes from the stream infos of the task.
            StatusListDir statusListDir = computeSLDir(tenant, streamInfos.cif, action, isAssembly);
            Path writeFile = statusListDir.getWriteFile();
            try {
                // Each append opens, writes and closes the file. ntss is ONE and the did field
                // gets the running write count; for example, the first write after a switch stores
                // did 1.
                Files.write(writeFile, UglyBinaryStuff.encode(phyid, status, UglyBinaryStuff.ONE, ++statusListDir.nWritesToFile), StandardOpenOption.APPEND,
                            StandardOpenOption.CREATE);
                // Each directory counts its own writes, so each one switches after its own
                // 500 000th write.
                if (statusListDir.nWritesToFile == MAX_LINES_BEFORE_FILE_SWITCH) {
                    // Switch to the next write file
                    statusListDir.nextWriteFile();
                    statusListDir.nWritesToFile = 0;
                }
            } catch (IOException e) {
                MQLClientSideStatusList.log.logger.error("Failed to update status list {} for phyid {} :", statusListDir.getWriteFile(), phyid, e);
                throw new StatusListException(e);
            }
        }
    }

    protected void massUpdateToTmpStatusList(Collection<StatusListLowLevelEntry> objsForFormatActionTenant, String tenant, ProcessingSpec.ConversionInputFormat cif,
        ConvertActions action, boolean isAssembly) throws StatusListException {
        synchronized (TMP_LOCK) {
            File tmpWrite = computeSLDir(tenant, cif, action, isAssembly).getTmpWriteFile().toFile();
            // A leftover temp file means another compaction is running or did not complete its
            // move. Refusing here avoids writing over it.
            if (tmpWrite.exists()) {
                MQLClientSideStatusList.log.logger.error("Status list tmp file {} already exists, failed to compact ! ", tmpWrite);
                throw new StatusListException("Status list tmp file already exists.");
            }
            // Each entry keeps its own timestamp, ntss and did, not the time of compaction.
            try (FileOutputStream fos = new FileOutputStream(tmpWrite)) {
                for (StatusListLowLevelEntry entry: objsForFormatActionTenant) {
                    fos.write(UglyBinaryStuff.encode(entry.phyid, entry.status, entry.timestamp, entry.getNtss(), entry.did));
                }
            } catch (IOException e) {
                MQLClientSideStatusList.log.logger.error("Failed to mass update tmp status list {} : ", tmpWrite, e);
                // A partial temp file would make every later compaction of this directory refuse.
                tmpWrite.delete();
                throw new StatusListException(e);
            }
        }
    }

}
