package com.lanvebex.derived_object;

import com.lanvebex.derived_object.logger.FCSSide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utils to perform actions on files and dirs
 *
 */
public class FileActionUtils {
	private static final String FCSPARAMMAP_PLMDERIVEDOBJ_KEY = "PLMDERIVEDOBJMAP";

	private static class PLMDerMap extends FCSParamsV2 {
		private static final long serialVersionUID = 4293846290899910763L;

		/**
		 * Keyed by UDO file names from getUDOFN.
		 */
		private final Map<String, String> map = new HashMap<>(); // UDOFNs
																	// to
																	// PLMDerivedObj
																	// IDs

		public PLMDerMap() {
			super(new ProcessingSpec.Explicit(new StreamInfos.Explicit("", "", ProcessingSpec.ConversionInputFormat.GLOBAL_PARAMS),
					Collections.emptyList()));
		}

		@Override
		public String toString() {
			return map.toString();
		}
	}

	/**
	 * Add entry to the PLMDerMap with the udofn, eg.
	 * "MHYVORJXL105_''.CATPart"
	 */
	public static void putPLMDerivedObjIdInMap(Map<String, FCSParamsV2> params, String udofn, String PLMDerivedObjID) {
		// The map is created on the first put and reused afterwards; a repeated udofn overwrites
		// its id.
		if (!params.containsKey(FCSPARAMMAP_PLMDERIVEDOBJ_KEY)) {
			params.put(FCSPARAMMAP_PLMDERIVEDOBJ_KEY, new PLMDerMap());
		}
		((PLMDerMap) params.get(FCSPARAMMAP_PLMDERIVEDOBJ_KEY)).map.put(udofn, PLMDerivedObjID);
	}

	public static class CorrelationException extends Exception {
		private static final long serialVersionUID = 6608466429140174717L;

		public CorrelationException(String msg) {
			super(msg);
		}
	}

	/**
	 * Get entry from the PLMDerMap with the udofn
	 * 
	 * @throws CorrelationException
	 */
	public static String getPLMDerivedObjIdFromMap(Map<String, FCSParamsV2> params, String udofn)
			throws CorrelationException {
		if (!params.containsKey(FCSPARAMMAP_PLMDERIVEDOBJ_KEY)) {
			throw new CorrelationException("No PLMDerMap in input map");
		}
		// Returns null when the map exists but lacks udofn; only a missing map throws.
		return ((PLMDerMap) params.get(FCSPARAMMAP_PLMDERIVEDOBJ_KEY)).map.get(udofn);
	}

	public static String getUDOFN(String phyidPorFCSPhyId, String correlationid) {
		// E.g. getUDOFN("ABC", "CATPart") gives "ABC_''.CATPart".
		return phyidPorFCSPhyId + "_''." + correlationid;
	}

	public static String getUDOCorrIdFromFN(String fileName) {
		return fileName;
	}

	/**
	 * Returns the path of fileName inside dataDir
	 */
	public static String getUDOFP(String dataDir, String fileName) {
		return dataDir + '/' + fileName;
	}

	/**
	 * Returns the file format of the UDO file name
	 * (e.g. MHYVORJXL105_''.CATPart) => CATPart
	 *
	 * @return the file format of the UDO file name
	 */
	public static String extractFormatFromFileName(String fileName) {
		// Skips the first '_' and the three characters after it: in "ABC_''.CATPart", '_' is at
		// index 3, so substring(7) gives "CATPart". Without '_', indexOf gives -1 and the first
		// three characters are dropped.
		return fileName.substring(4 + fileName.indexOf('_')); // skips "_''."
	}

	/**
	 * Returns the PLMDerivedObject.PhysicalId attr from the corr id
	 */
	public static String extractPhyidFromCorrelationId(String correlationid) {
		// E.g. "ABC/xyz" gives "ABC"; with no '/', the whole id is returned.
		if (correlationid.indexOf('/') == -1) {
			return correlationid;
		} else {
			return correlationid.substring(0, correlationid.indexOf('/'));
		}
	}

	/**
	 * Delete the file and its parent's folder structure until stopPath
	 * dir(exclusive).<br>
	 *
	 * @param path
	 *            ex: /home/user/4-rtx/<br>
	 *            WARNING: path is the actual file to delete, and if deleteParents
	 *            is false, the parent will not be deleted
	 * @param stopPath
	 *            ex: /home/user/
	 * @param deleteParents
	 *            if this false, only the file is deleted and nothing else
	 */
	public static void deleteFileAndFolderStructure(String path, String stopPath, boolean deleteParents) {
		File f = new File(path);
		// The target is deleted only if it is not a directory.
		safeDeleteFileOrDirectory(f, false);
		if(!deleteParents)
			return;
		File stopCondition = new File(stopPath);
		// Path.equals compares paths as written, without normalising. If stopPath is not an
		// ancestor in the same form, the loop climbs to the root. File.delete removes only empty
		// directories, so a non-empty parent is kept and logged, and the loop keeps climbing.
		while (f.getParentFile() != null && !f.getParentFile().toPath().equals(stopCondition.toPath())) {
			f = f.getParentFile();
			safeDeleteFileOrDirectory(f, true);
		}

	}

	/**
	 * Empties a directory, also deleting it if deleteDir is true.
	 */
	public static void emptyDir(Path dir, boolean deleteDir) {
		if (!dir.toFile().exists()) {
			FCSSide.log.logger.warn("Directory {} doesn't exist, returning.", dir);
			return;
		}
		if (!dir.toFile().isDirectory()) {
			FCSSide.log.logger.warn("Directory {} is not a directory, returning.", dir);
			return;
		}
		try {
			Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

					Files.delete(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path subDir, IOException exc) throws IOException {

					// The walk deletes files before their directory's postVisit, so directories
					// are empty here. compareTo == 0 is the root dir, which is kept unless
					// deleteDir is set.
					if (deleteDir || subDir.compareTo(dir) != 0) {
						Files.delete(subDir);
					}
					return FileVisitResult.CONTINUE;
				}

			});
		} catch (IOException e) {
			// The first IOException aborts the walk, and the remaining entries stay on disk.
			FCSSide.log.logger.error("Failed to empty directory {} :", dir, e);
		}
	}

	private static void safeDeleteFileOrDirectory(File f, boolean allowDeleteDirs) {
		// A missing file is skipped silently; a directory is touched only when allowDeleteDirs is
		// set.
		if (f.exists() && (allowDeleteDirs || !f.isDirectory()) && !f.delete()) {
			FCSSide.log.logger.error("Failed to cleanup : {} !", f.getPath());
		}
	}

	/**
	 * Context of a checkout opening
	 */
	public static abstract class CheckoutContext {

		public abstract void close(String plmDerivedObjectId) throws Exception;

		public abstract boolean isTmpfs();

		public abstract String getCheckoutDir();

		public abstract String getCheckinDir();
	}

	/**
	 * Zip a InputStream: returns a whole zip archive, with one entry named "zip" holding the input
	 * 
	 * @throws IOException
	 */
	public static byte[] getZippedBufferFromInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(baos)) {
			byte[] buffer = new byte[2048];
			int l;

			long size = 0;
			// Writes a single entry named "zip". Its size is set after writing because the length
			// is unknown up front.
			ZipEntry ze = new ZipEntry("zip");
			zos.putNextEntry(ze);
			// Also stops if read returns 0.
			while ((l = in.read(buffer)) > 0) {
				zos.write(buffer, 0, l);
				size += l;
			}
			ze.setSize(size);
			zos.closeEntry();
			// finish writes the central directory and the end record before the bytes are taken
			zos.finish();
			return baos.toByteArray();
		} finally {
			// The stream is always closed, even on failure, so the caller gives up ownership of
			// it.
			in.close();
		}
	}

	/**
	 * Unzip InputStream of ZipEntry
	 * 
	 * @throws IOException
	 */
	public static byte[] getBufferFromZipInputStream(ZipInputStream zin, ZipEntry zentry) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		byte[] buffer = new byte[2048];
		int l;
		try {
			// Reads only up to the end of the current entry; closeEntry then lets the caller move
			// to the next one.
			while ((l = zin.read(buffer)) > 0) {
				baos.write(buffer, 0, l);
			}
		} catch (IndexOutOfBoundsException e) {
			// Rewrapped so callers handle only IOException.
			throw new IOException(e);
		}
		zin.closeEntry();
		return baos.toByteArray();
	}
}
