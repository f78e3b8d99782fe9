/*
 * Reads binary status list files into result accumulators. Each lookup resolves a directory from
 * tenant, format, action and assembly flag, takes its read file list, and passes it to readSL.
 * readSL decodes fixed-size records block by block under REGULAR_LOCK and hands them, with the
 * filter, to the accumulator. Per-tenant and all-tenant lookups return the filtered values of a
 * Full accumulator. getRepSynthesis builds one Synthesis accumulator per tenant and action: it
 * seeds it with the non-compacted entries, then reads the compacted file into it.
 */
package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.logger.MQLClientSideStatusList;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StatusListReadFromDisk extends StatusListOnDisk implements IStatusListReadFromDisk {

    public StatusListReadFromDisk(String basepath) {
        super(basepath);
    }

    /**
     * Streaming variant: the caller's accumulator receives the entries and nothing is returned.
     */
    @Override
    public void getObjsForFormatActionTenant(ResultAccumulator resultAcc, ProcessingSpec.ConversionInputFormat cif, ConvertActions action, ReadFilter filter, String tenant, boolean isAssembly)
            throws StatusListException {
        StatusListDir statusListDir = computeSLDir(tenant, cif, action, isAssembly);
        Collection<Path> files = statusListDir.getReadFiles();
        readSL(filter, resultAcc, files);
    }

    @Override
    public Collection<StatusListLowLevelEntry> getObjsForFormatActionTenant(ProcessingSpec.ConversionInputFormat cif, ConvertActions action, ReadFilter filter, String tenant, boolean isAssembly)
            throws StatusListException {
        StatusListDir statusListDir = computeSLDir(tenant, cif, action, isAssembly);
        Collection<Path> files = statusListDir.getReadFiles();
        return getObjsForFormatActionTenant(cif, action, filter, tenant, isAssembly, files);
    }

    /**
     * Reads an explicit file list instead of the directory's read files; compaction uses this to
     * read only its compact files.
     */
    protected Collection<StatusListLowLevelEntry> getObjsForFormatActionTenant(ProcessingSpec.ConversionInputFormat cif, ConvertActions action, ReadFilter filter, String tenant, boolean isAssembly,
            Collection<Path> files)
            throws StatusListException {
        ResultAccumulator resultAcc = new ResultAccumulator.Full();
        readSL(filter, resultAcc, files);
        // resultAcc was created as Full just above; values(filter) produces the returned
        // collection.
        return ((ResultAccumulator.Full) resultAcc).values(filter);
    }

    /**
     * resultAcc must be a Synthesis, because the cast below would otherwise throw
     * ClassCastException.
     */
    private void readSLForSynthesis(ProcessingSpec.ConversionInputFormat cif, ConvertActions action, ReadFilter filter, String tenant, boolean isAssembly,
            ResultAccumulator resultAcc)
            throws StatusListException {
        // Entries of the non-compacted files are read first, then the compacted file is read into the synthesis
        ResultAccumulator nonCompactedFilesAccumulator = new ResultAccumulator.Full();
        StatusListDir tenantDir = computeSLDir(tenant, cif, action, isAssembly);
        Collection<Path> filesNonCompacted = tenantDir.getNonCompactedFiles();
        // This read goes through the Full branch of decodeBufferAndFilter, where the filter can
        // merge ntss or remove entries, before anything reaches the synthesis.
        readSL(filter, nonCompactedFilesAccumulator, filesNonCompacted);
        ((ResultAccumulator.Synthesis) resultAcc).copyMapOfStatusListLowLevelEntry(((ResultAccumulator.Full) nonCompactedFilesAccumulator).getMap());
        Path compactedFile = tenantDir.getCompactedFilePath();
        Collection<Path> compactedPathCollection = new ArrayList<>();
        // readSL takes a collection, so the single path is wrapped; if the compacted file is
        // absent, readSL logs it and the synthesis keeps only the copied entries.
        compactedPathCollection.add(compactedFile);
        readSL(filter, resultAcc, compactedPathCollection);
    }

    /**
     * Read status lists from a collection of file Paths and feed their entries to the accumulator.
     *
     * @param filter The filter to be used to compute the data
     * @param resultAcc The accumulator that will be used
     * @param files Paths of status lists files to be read
     * @throws StatusListException
     */
    public void readSL(ReadFilter filter, ResultAccumulator resultAcc, Collection<Path> files) throws StatusListException {
        synchronized (REGULAR_LOCK) {
            for (Path file : files) {
                try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                    long fileSize = raf.length();
                    // Worked example: the buffer holds 100 records of 30 bytes. A 7530-byte file
                    // gives 2 block reads of 3000 bytes, then 1530 / 30 = 51 single-record reads.
                    byte[] r = new byte[UglyBinaryStuff.NIO_CHANNEL_READ_BUFFER_BIG];
                    long nBloc = fileSize / UglyBinaryStuff.NIO_CHANNEL_READ_BUFFER_BIG;
                    byte[] smallRead = new byte[UglyBinaryStuff.ENTRY_BYTES];
                    // With 7545 bytes the count is still 51, so the last 15 bytes, a partial
                    // record, are never read.
                    long trailer = (fileSize % UglyBinaryStuff.NIO_CHANNEL_READ_BUFFER_BIG) / UglyBinaryStuff.ENTRY_BYTES;
                    for (long i = 0; i < nBloc; i++) {
                        // readFully throws EOFException if the file is shorter than its length
                        // said; that is not a FileNotFoundException, so the read fails.
                        raf.readFully(r);
                        UglyBinaryStuff.decodeBufferAndFilter(r, filter, resultAcc);
                    }
                    for (long j = 0; j < trailer; j++) {
                        raf.readFully(smallRead);
                        UglyBinaryStuff.decodeBufferAndFilter(smallRead, filter, resultAcc);
                    }
                } catch (IOException e) {
                    // A missing file is not an error. It is logged, and readSL goes on with the
                    // remaining paths.
                    if (e instanceof FileNotFoundException) {
                        MQLClientSideStatusList.log.logger.info("Status list file {} not found.", file);
                        continue;
                    }
                    // Any other I/O error aborts the whole call, and the accumulator keeps the
                    // entries already decoded from earlier files.
                    MQLClientSideStatusList.log.logger.error("Failed to read status list {} to memory (chunk by chunk) : ", file, e);
                    throw new StatusListException(e);
                }
            }
        }
    }

    @Override
    public Map<String, Collection<StatusListLowLevelEntry>> getObjsForFormatActionAllTenants(ProcessingSpec.ConversionInputFormat cif, ConvertActions action, ReadFilter filter, boolean isAssembly)
            throws StatusListException {
        Map<String, Collection<StatusListLowLevelEntry>> map = new HashMap<>();
        // Each tenant gets its own fresh Full accumulator through the per-tenant lookup, so
        // entries never mix across tenants.
        for (String s : tenantSet) {
            map.put(s, getObjsForFormatActionTenant(cif, action, filter, s, isAssembly));
        }
        return map;
    }

    @Override
    public Set<String> getKnownTenants() {
        // Returns the inherited set itself rather than a copy.
        return tenantSet;
    }

    @Override
    public Map<String, Map<ConvertActions, Map<ThumbnailRepStatus, Integer>>> getRepSynthesis(ProcessingSpec.ConversionInputFormat cif, ReadFilter intervalFilter) throws StatusListException {
        Map<String, Map<ConvertActions, Map<ThumbnailRepStatus, Integer>>> result = new HashMap<>();
        for (String tenant: tenantSet) {
            Map<ConvertActions, Map<ThumbnailRepStatus, Integer>> actionMap = new HashMap<>();
            // Iterates every ConvertActions value rather than the format's allowedActions, and
            // always reads the non-assembly directory.
            for (ConvertActions a: ConvertActions.values()) {
                // A new Synthesis for each action keeps counts from different actions apart.
                ResultAccumulator resultAcc = new ResultAccumulator.Synthesis();
                // We DO NOT want to duplicate treatment but we also need to keep trace of all phyids data in order to merge their
                //  NTSS not only within a filter interval but within all interval of time
                this.readSLForSynthesis(cif, a, intervalFilter, tenant, false, resultAcc);
                actionMap.put(a, ((ResultAccumulator.Synthesis) resultAcc).synthesis());
            }
            result.put(tenant, actionMap);
        }
        return result;
    }

}
