/*
 * Lays out status lists on disk under a base directory: one subdirectory per tenant, input format,
 * action and asm flag, each holding numbered append files plus a tmp file and a compacted "-1"
 * file, alongside a tenant file that lists known tenants one per line. The constructor creates the
 * base directory or reloads the tenant file. computeSLDir builds the key, records a new tenant in
 * the tenant file first, then caches a StatusListDir per key. StatusListDir picks its next file
 * number from the files already present, and StatusListLowLevelEntry holds one record with a
 * saturating same-status counter.
 */
package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.logger.MQLClientSideStatusList;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class StatusListOnDisk {

	protected static Object REGULAR_LOCK = new Object();
	protected static Object TMP_LOCK = new Object();
	public static final String DEFAULT_UX_BASEDIR = "/opt/data/statuslist";
	private static final String SLDIR_PREFIX = "statuslist.";
	private static final String ASM_SLDIR_SUFFIX = "_asm";
	private static final String TMP_FILE_NAME = "tmp";
	private static final String COMPACTED_FILE_NAME = "-1";
	private static final String TENANTFILE = "tenantfile";
	
	private Map<String, StatusListDir> tenantActionsToDirs = new HashMap<>();
	
	protected Set<String> tenantSet = new HashSet<>();
	protected final String basedir;

	private final Path tenantsPath;
	
	public StatusListOnDisk(String basedir) {
		this.basedir=basedir;
		File basedirFile = new File(basedir);
		tenantsPath = Paths.get(basedir + "/" + TENANTFILE);
		if(!basedirFile.exists()) {
			basedirFile.mkdirs();
		}
		else {
			if (tenantsPath.toFile().exists()) {
				loadTenantFile();
			}
		}
		
	}
	
	/**
	 * A read failure is only logged, so tenantSet keeps whatever lines were added before the
	 * error.
	 */
	private void loadTenantFile() {
		try(Stream<String> linesStream = Files.lines(tenantsPath);){
			linesStream.forEach(l -> tenantSet.add(l));
		} catch (IOException e) {
			MQLClientSideStatusList.log.logger.error("Failed to load tenant file : ", e);
		}
	}

	/**
	 * For asset "t1", action NAVREP, asmThb true and a format named F, the key is
	 * "t1_F_NAVREP_asm"; the directory name then adds the "statuslist." prefix.
	 */
	protected String computeKey(String asset, ProcessingSpec.ConversionInputFormat cif, ConvertActions conversionAction, boolean asmThb) {
		StringBuilder sb = new StringBuilder();
		sb.append(asset);
		sb.append('_');
		sb.append(cif.name());
		sb.append('_');
		sb.append(conversionAction.name());
		if(asmThb) {
			sb.append(ASM_SLDIR_SUFFIX);
		}		
		return sb.toString();
	}
	/**
	 * One StatusListDir is built per key and reused, so its file counter carries over between
	 * calls on this instance; if recording the tenant throws, nothing is cached for the key.
	 */
	protected StatusListDir computeSLDir(String asset, ProcessingSpec.ConversionInputFormat cif, ConvertActions conversionAction, boolean asmThb) throws StatusListException {
		String k = computeKey(asset, cif, conversionAction, asmThb);
		if (!tenantActionsToDirs.containsKey(k)) {
			if (!tenantSet.contains(asset)) {
				addTenantAndWriteItToFile(asset);
			}
			tenantActionsToDirs.put(k, new StatusListDir(Paths.get(basedir + "/" + SLDIR_PREFIX + k)));
		}
		return tenantActionsToDirs.get(k);
	}
	private void addTenantAndWriteItToFile(String asset) throws StatusListException {
		try {
			Files.write(tenantsPath, (asset + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
			// Known only once written, so a failed write is tried again on the next use.
			tenantSet.add(asset);
		} catch (IOException e) {
			MQLClientSideStatusList.log.logger.error("Failed to add tenant to tenantfile : ", e);
			throw new StatusListException(e);
		}
		
	}

	public static class StatusListDir {		
		
		public final Path dirpath ;
		private int dirfile = 0;
		/** Current number of writes since last file switch */
		protected int nWritesToFile = 0;
		
		/**
		 * On an existing directory, the counter becomes one past the highest numeric name: files
		 * 0, 1, 2 and -1 give 3, a directory holding only -1 gives 0, and an empty one gives 0.
		 */
		private StatusListDir(Path dirpath) throws StatusListException {
			this.dirpath=dirpath;
			if(!dirpath.toFile().exists()) {
				dirpath.toFile().mkdirs();
			} else {
				List<Path> accu = sortedlsthatexcludestmpfile();
				this.dirfile = accu.isEmpty() ? 0 : Integer.parseInt(accu.get(accu.size() - 1).getFileName().toString())+1;
			}
		}
		//excludes the two given file names, sorts the rest by numeric file name
		private List<Path> sortedlsthatexcludesfile(String filenameToExclude1, String filenameToExclude2) throws StatusListException{
			List<Path> accu = new ArrayList<>();
			try(DirectoryStream<Path> dirstream=Files.newDirectoryStream(dirpath)) {
				for (Path p: dirstream) {
					if (p.getFileName().toString().equals(filenameToExclude1) || p.getFileName().toString().equals(filenameToExclude2)) continue;
					accu.add(p);
				}
			} catch (IOException e) {
				MQLClientSideStatusList.log.logger.error("Failed to get read files in sldir {} : ",dirpath, e);
				throw new StatusListException(e);
			}
			
			try {
				// Any remaining file whose name does not parse as an integer aborts the listing
				// with StatusListException.
				Collections.sort(accu, (p1, p2) -> Integer.compare(Integer.parseInt(p1.getFileName().toString()), Integer.parseInt(p2.getFileName().toString())));
			}
			catch (NumberFormatException e) {
				MQLClientSideStatusList.log.logger.error("Invalid file name, failed to get compact files in sldir {} : ", dirpath, e);
				throw new StatusListException(e);
			}
			return accu;
		}
		
		private List<Path> sortedlsthatexcludestmpfile() throws StatusListException {
			return sortedlsthatexcludesfile(TMP_FILE_NAME, "");
		}
		private Collection<Path> sortedlsthatexcludescompactedFiles() throws StatusListException {
			return sortedlsthatexcludesfile(COMPACTED_FILE_NAME, TMP_FILE_NAME);
		}
		
		protected Path getWriteFile() {
			return Paths.get(dirpath.toString() + "/" + Integer.toString(dirfile));
		}
		protected List<Path> getReadFiles() throws StatusListException{
			return sortedlsthatexcludestmpfile();
		}
		/**
		 * Drops the highest-numbered file; the compacted "-1" file sorts first and is kept in the
		 * result.
		 */
		protected Collection<Path> getCompactFiles() throws StatusListException{
			List<Path> ls = sortedlsthatexcludestmpfile();
			if (ls.isEmpty()) return Collections.emptyList();
			ls.remove(ls.size() -1);
			return ls;
		}
		protected Path getCompactedFilePath() {
			return Paths.get(dirpath.toString() + "/" + COMPACTED_FILE_NAME);
		}
		protected Path getTmpWriteFile() {
			return Paths.get(dirpath.toString() + "/" + TMP_FILE_NAME);
		}
		
		/**
		 * Only advances the counter; the next numbered file appears once something writes to
		 * getWriteFile.
		 */
		protected void nextWriteFile() {
			dirfile++;
		}

		public Collection<Path> getNonCompactedFiles() throws StatusListException {
			return sortedlsthatexcludescompactedFiles();
		}
	}
	
	public static class StatusListLowLevelEntry {
		public final String phyid;
		public final long timestamp;
		public final ThumbnailRepStatus status;
		private byte nTimesSameStatus;
		public final int did;

		protected StatusListLowLevelEntry(String phyid, long timestamp, ThumbnailRepStatus status, byte ntss, int did) {
			this.phyid=phyid;
			this.timestamp=timestamp;
			this.status=status;
			this.nTimesSameStatus=ntss;
			this.did=did;
		}
		
		/**
		 * Adds the update's count into this one only when forced or when this entry is IN_WORK,
		 * reading both bytes as unsigned and capping at 255: 10+5 gives 15, 200+100 gives 255.
		 */
		protected void mergentss(StatusListLowLevelEntry updatedEntry, boolean forceMerge) {
			boolean force = forceMerge
					|| (this.status == ThumbnailRepStatus.IN_WORK);
			if(!force) return;
			int sum = (this.nTimesSameStatus & 0xff) + (updatedEntry.nTimesSameStatus  & 0xff);
			if (sum < 0xff) {
				this.nTimesSameStatus = (byte)sum;
			} else {
				this.nTimesSameStatus = (byte)0xff;
			}
		}
		
		public byte getNtss() {
			return this.nTimesSameStatus;
		}
		
		/**
		 * correction for unsigned byte
		 * 	byte not allowing unsigned, but this is what we want
		 */
		public int getNtssAsInt() {
			// Masks off the sign, so a stored byte of -1 reads as 255.
			return 0x0ff & this.nTimesSameStatus; 
		}
		public String toString() {
			// Produces "(phyid,status,timestamp,ntss,did)", with ntss printed as its unsigned
			// value.
			StringBuilder sb = new StringBuilder();
			sb.append('(');
			sb.append(phyid); sb.append(',');
			sb.append(status); sb.append(',');
			sb.append(timestamp); sb.append(',');
			sb.append(getNtssAsInt()); sb.append(',');
			sb.append(did); sb.append(')');
			return sb.toString();
		}
	}
}
