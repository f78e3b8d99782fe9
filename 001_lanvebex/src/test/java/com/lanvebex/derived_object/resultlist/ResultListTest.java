/*
 * Exercises the on-disk result list. ResultListWriter stores each stream under a routing key in a
 * root folder. ResultListClient scans that folder, maps a message id to its file, frees files, and
 * deletes the files of messages registered as garbage. A file becomes visible to the client only
 * after a scan, and each test gets a fresh temporary root.
 */
package com.lanvebex.derived_object.resultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derived_object.logger.Log;
import com.lanvebex.derived_object.logger.MQLClientSide;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResultListTest {

	@TempDir
	Path root;

	static final Log LOG = MQLClientSide.log;

	static void write(ResultListWriter w, String key, String content) throws IOException {
		w.writeStreamToResultList(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), key);
	}

	@Test
	void writtenResultsAreFoundByMessageIdAndFreed() throws Exception {
		// The writer is closed before any scan reads its files.
		try (ResultListWriter w = new ResultListWriter(root.toString(), LOG)) {
			write(w, "mw1", "hello");
			write(w, "mw2", "world");
			write(w, "mw4", "kept");
		}
		// A file whose name looks like an unfinished write for mw3 must be skipped by the scan.
		Files.write(root.resolve("mw3__9.tmpEXT"), new byte[] { 1 });
		ResultListClient client = new ResultListClient(root.toString(), LOG);
		client.testScanDiskResultList("scan");
		File mw1 = client.getFileForMWIDOrNull("mw1");
		// The file for mw1 is named after the key with the suffix "__1".
		assertEquals("mw1__1", mw1.getName());
		assertEquals("hello", Files.readString(mw1.toPath()));
		assertNull(client.getFileForMWIDOrNull("mw3"));

		// Freeing deletes the file and removes it from the client's map.
		client.freeResultListResource(mw1);
		assertFalse(mw1.exists());
		assertNull(client.getFileForMWIDOrNull("mw1"));

		File mw2 = client.getFileForMWIDOrNull("mw2");
		// mw2 stays registered as garbage and is deleted at the next scan; mw4 is unregistered
		// first and survives.
		client.registerMessageAsGarbage("mw2");
		client.registerMessageAsGarbage("mw4");
		client.unregisterMessageAsGarbage("mw4");
		client.testScanDiskResultList("scan");
		assertFalse(mw2.exists());
		assertNull(client.getFileForMWIDOrNull("mw2"));
		assertTrue(client.getFileForMWIDOrNull("mw4").exists());
	}

	@Test
	void scansAreSpacedOut() throws Exception {
		ResultListClient client = new ResultListClient(root.toString(), LOG);
		client.scanDiskResultList("first");
		try (ResultListWriter w = new ResultListWriter(root.toString(), LOG)) {
			write(w, "mw5", "late");
		}
		// A second scan right after the first does nothing, so mw5 stays unknown until
		// testScanDiskResultList forces a scan.
		client.scanDiskResultList("too soon");
		assertNull(client.getFileForMWIDOrNull("mw5"));
		client.testScanDiskResultList("forced");
		assertTrue(client.getFileForMWIDOrNull("mw5").exists());
	}

	@Test
	void routingKeysStayInTheRoot() throws Exception {
		try (ResultListWriter w = new ResultListWriter(root.toString(), LOG)) {
			// Keys that climb out of the root or name a subfolder are refused with IOException.
			assertThrows(IOException.class, () -> write(w, "../escape", "x"));
			assertThrows(IOException.class, () -> write(w, "sub/key", "x"));
		}
		// Both the writer and the client refuse a root folder that does not exist.
		assertThrows(IOException.class, () -> new ResultListWriter(root.resolve("missing").toString(), LOG));
		assertThrows(IOException.class, () -> new ResultListClient(root.resolve("missing").toString(), LOG));
		// Nothing starting with "escape" may appear next to the root.
		try (java.util.stream.Stream<Path> files = Files.list(root.getParent())) {
			assertTrue(files.noneMatch(p -> p.getFileName().toString().startsWith("escape")));
		}
	}
}
