/*
 * Clears and compacts on-disk status lists for one tenant, conversion input format, action and
 * assembly flag, or for every combination at once. Clearing deletes each file the directory lists
 * for reading. Compaction reads the directory's compact files through the disk reader and writes
 * the merged entries to a temporary file through the disk writer. It then deletes the old files
 * and moves the temporary file onto the compacted path while holding REGULAR_LOCK and then
 * TMP_LOCK.
 */
package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.logger.MQLClientSideStatusList;
import com.lanvebex.thbbuilderclient.status.ConvertActions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

public class StatusListOnDiskManage extends StatusListOnDisk implements IStatusListOnDiskManage {

    /** The one that is used to READ other tenants/tasks/actions */
    private final IStatusListReadFromDisk reader;
    /** The one that is used to WRITE to other tenants/tasks/actions */
    private final IStatusListWriteOnDisk writer;

    /**
     * The reader and writer get the same base path as this manager, so all three compute their
     * directories from one root.
     */
    public StatusListOnDiskManage(String basepath) {
        super(basepath);
        reader = new StatusListReadFromDisk(basepath);
        writer = new StatusListWriteOnDisk(basepath);
    }

    @Override
    public void clear(String tenant, ProcessingSpec.ConversionInputFormat cif, ConvertActions actions, boolean isAssembly) throws StatusListException {
        // Runs under REGULAR_LOCK, the lock that readSL and update also take.
        synchronized (REGULAR_LOCK) {
            StatusListDir statusListDir = computeSLDir(tenant, cif, actions, isAssembly);
            Collection<Path> files = statusListDir.getReadFiles();
            for (Path f : files) {
                try {
                    // Files.delete throws if a listed file is absent, so a missing file stops
                    // clear just as an I/O error does; files deleted before the failure stay
                    // deleted.
                    Files.delete(f);
                } catch (IOException e) {
                    MQLClientSideStatusList.log.logger.error("Failed to delete status list file {} : ", f, e);
                    throw new StatusListException(e);
                }
            }
        }
    }

    @Override
    public void compact() throws StatusListException {
        for (String tenant : tenantSet) {
            for (ProcessingSpec.ConversionInputFormat cif: ProcessingSpec.ConversionInputFormat.values()) {
                // isAssembly comes from the format itself, so each format is compacted only for
                // its own assembly flag.
                for (ConvertActions a: cif.allowedActions) {
                    compact(tenant, cif, a, cif.isAsm());
                }
            }
        }
    }

    @Override
    public void compact(String tenant, ProcessingSpec.ConversionInputFormat cif, ConvertActions action, boolean isAssembly) throws StatusListException {
        MQLClientSideStatusList.log.logger.info("[COMPACT PERFO] Start compact for tenant {} and action {}, isAssembly {}.", tenant, action, isAssembly);
        // Compaction needs the overload that takes an explicit file list, which only the concrete
        // reader has; any other implementation is logged and skipped without an exception.
        if (!(reader instanceof StatusListReadFromDisk)) {
            MQLClientSideStatusList.log.logger.error("Cannot compact with this read implementation : {} !", this.reader.getClass());
            return;
        }
        MQLClientSideStatusList.log.logger.info("\t[COMPACT PERFO] Start read.");
        StatusListDir sldir = computeSLDir(tenant, cif, action, isAssembly);
        // This collection is kept and deleted after the swap, so the files removed are exactly the
        // ones whose entries were read.
        Collection<Path> compactFiles = sldir.getCompactFiles();
        Collection<StatusListLowLevelEntry> objs = ((StatusListReadFromDisk) reader).getObjsForFormatActionTenant(
                cif, action, new IStatusListReadFromDisk.ReadFilter.HashtagNoFilter(), tenant, isAssembly, compactFiles);
        MQLClientSideStatusList.log.logger.info("\t[COMPACT PERFO] End read.");
        // With no entries nothing is written and the existing files stay as they are.
        if (objs.isEmpty()) {
            return;
        }
        if (!(writer instanceof StatusListWriteOnDisk)) {
            MQLClientSideStatusList.log.logger.error("Cannot compact with this write implementation : {} !", this.writer.getClass());
            return;
        }
        MQLClientSideStatusList.log.logger.info("\t[COMPACT PERFO] Start write.");
        ((StatusListWriteOnDisk) writer).massUpdateToTmpStatusList(objs, tenant, cif, action, isAssembly);
        MQLClientSideStatusList.log.logger.info("\t[COMPACT PERFO] End write.");
        synchronized (REGULAR_LOCK) {
            synchronized (TMP_LOCK) {
                StatusListDir dir = computeSLDir(tenant, cif, action, isAssembly);
                Path tmpFile = dir.getTmpWriteFile();
                try {
                    MQLClientSideStatusList.log.logger.info("\t[COMPACT PERFO] Start deleting old files + move new one.");
                    // If a delete fails partway, the temporary file stays on disk, and the next
                    // compaction of this directory refuses because of it.
                    for (Path f : compactFiles) {
                        Files.delete(f);
                    }
                    // REPLACE_EXISTING lets the move overwrite a compacted file that is still at
                    // the target path.
                    Files.move(tmpFile, dir.getCompactedFilePath(), StandardCopyOption.REPLACE_EXISTING);
                    MQLClientSideStatusList.log.logger.info("\t[COMPACT PERFO] End deleting old files + move new one.");
                } catch (IOException e) {
                    MQLClientSideStatusList.log.logger.error("Failed to compact sldir {} : ", dir.dirpath, tmpFile, e);
                    throw new StatusListException(e);
                }
            }
        }
        MQLClientSideStatusList.log.logger.info("[COMPACT PERFO] End compact for tenant {} and action {}, isAssembly {}.", tenant, action, isAssembly);
    }
}
