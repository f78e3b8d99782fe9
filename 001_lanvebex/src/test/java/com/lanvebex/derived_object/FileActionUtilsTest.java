/*
 * Exercises the file helpers. They build derived object names and store derived object ids in the
 * params map under those names, and they take formats and phyids back out of names and correlation
 * ids. They also delete a file with the folders above it that it leaves empty, up to a given root,
 * empty or remove folders, and zip a stream into a one-entry archive that reads back byte for
 * byte. Logging goes to the temp folder and is set up once before all tests.
 */
package com.lanvebex.derived_object;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derived_object.logger.FCSSide;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileActionUtilsTest {

	/**
	 * JUnit gives each test a new empty folder here.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void logging() {
		FCSSide.initLogging(System.getProperty("java.io.tmpdir"));
	}

	@Test
	void derivedObjectIdsAndNames() throws Exception {
		Map<String, FCSParamsV2> params = new HashMap<>();
		// An empty map throws CorrelationException, while a map that already holds ids returns
		// null for an unknown name.
		assertThrows(FileActionUtils.CorrelationException.class, () -> FileActionUtils.getPLMDerivedObjIdFromMap(params, "x"));
		String udofn = FileActionUtils.getUDOFN("MHYVORJXL105", "CATPart");
		// The name is the phyid, then "_''.", then the format, and the format is what
		// extractFormatFromFileName later returns.
		assertEquals("MHYVORJXL105_''.CATPart", udofn);
		FileActionUtils.putPLMDerivedObjIdInMap(params, udofn, "ID1");
		FileActionUtils.putPLMDerivedObjIdInMap(params, "other", "ID2");
		assertEquals("ID1", FileActionUtils.getPLMDerivedObjIdFromMap(params, udofn));
		assertNull(FileActionUtils.getPLMDerivedObjIdFromMap(params, "unknown"));
		assertEquals("CATPart", FileActionUtils.extractFormatFromFileName(udofn));
		assertEquals("ABC", FileActionUtils.extractPhyidFromCorrelationId("ABC/xyz"));
		// The phyid is the text before the slash, or the whole id when it has no slash.
		assertEquals("ABC", FileActionUtils.extractPhyidFromCorrelationId("ABC"));
		assertEquals("d/f", FileActionUtils.getUDOFP("d", "f"));
	}

	@Test
	void deletingFilesAndFolders() throws Exception {
		Path leaf = Files.createDirectories(dir.resolve("a/b/c"));
		Path file = Files.write(leaf.resolve("f"), new byte[] { 1 });
		Files.write(dir.resolve("a/keep"), new byte[] { 1 });
		// Deleting f with true removes the folders c and b, which are left empty, and stops at a
		// because a still holds keep.
		FileActionUtils.deleteFileAndFolderStructure(file.toString(), dir.toString(), true);
		assertFalse(Files.exists(dir.resolve("a/b")));
		assertTrue(Files.exists(dir.resolve("a/keep")));

		Path other = Files.createDirectories(dir.resolve("x/y"));
		Files.write(other.resolve("f"), new byte[] { 1 });
		// With false the emptied folder y stays in place.
		FileActionUtils.deleteFileAndFolderStructure(other.resolve("f").toString(), dir.toString(), false);
		assertTrue(Files.exists(other));

		Files.write(other.resolve("g"), new byte[] { 1 });
		// With false, x loses everything inside it, subfolder y included, but stays itself; with
		// true, x goes too, and a missing folder raises nothing.
		FileActionUtils.emptyDir(dir.resolve("x"), false);
		assertTrue(Files.exists(dir.resolve("x")));
		assertFalse(Files.exists(other));
		FileActionUtils.emptyDir(dir.resolve("x"), true);
		assertFalse(Files.exists(dir.resolve("x")));
		FileActionUtils.emptyDir(dir.resolve("missing"), true);
	}

	@Test
	void zippedBuffersAreWholeArchives() throws Exception {
		byte[] several = new byte[5000];
		new Random(1).nextBytes(several);
		// The input is 5000 seeded random bytes and then an empty array, which must also give a
		// valid archive.
		for (byte[] input : new byte[][] { several, new byte[0] }) {
			byte[] zipped = FileActionUtils.getZippedBufferFromInputStream(new ByteArrayInputStream(input));
			Path saved = Files.write(dir.resolve("z" + input.length + ".zip"), zipped);
			try (ZipFile zip = new ZipFile(saved.toFile())) {
				// ZipFile reads the archive from disk, so the buffer must be a complete archive
				// holding exactly one entry named "zip".
				ZipEntry entry = zip.getEntry("zip");
				assertEquals(1, zip.size());
				try (InputStream in = zip.getInputStream(entry)) {
					assertArrayEquals(input, in.readAllBytes());
				}
			}
			try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zipped))) {
				// The same buffer read as a stream returns the bytes of its current entry.
				assertArrayEquals(input, FileActionUtils.getBufferFromZipInputStream(zin, zin.getNextEntry()));
			}
		}
	}
}
