/*
 * Checks TMPFS space accounting and two OS helpers on the machine that runs the tests. initLogging
 * runs before FCSSide.log.logger is handed to TMPFS.
 */
package com.lanvebex.derived_object.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derived_object.logger.FCSSide;

import org.junit.jupiter.api.Test;

class OSTest {

	@Test
	void tmpfsSpaceIsAccountedFor() {
		FCSSide.initLogging(System.getProperty("java.io.tmpdir"));
		OS.TMPFS tmpfs = new OS.TMPFS(FCSSide.log.logger);
		// Asking for the whole capacity fails whether or not tmpfs exists.
		assertFalse(tmpfs.allocateSpaceForDownload(tmpfs.capacityInBytes));
		// Without tmpfs the capacity is 0 and the allocation steps are skipped.
		if (!tmpfs.exists) {
			assertEquals(0, tmpfs.capacityInBytes);
			return;
		}
		assertTrue(tmpfs.capacityInBytes > OS.TMPFS.MIN_TMPFS_CAPACITY_BYTES);
		assertTrue(tmpfs.safelocation.toFile().isDirectory());
		assertTrue(tmpfs.allocateSpaceForDownload(1000));
		// forceAllocate takes all the space, so even 1000 bytes are refused until
		// emptyTmpfsIfExists gives that space back.
		tmpfs.forceAllocate(tmpfs.capacityInBytes);
		assertFalse(tmpfs.allocateSpaceForDownload(1000));
		tmpfs.emptyTmpfsIfExists("m", tmpfs.capacityInBytes);
		assertTrue(tmpfs.allocateSpaceForDownload(1000));
	}

	@Test
	void platformAndStack() {
		assertEquals(System.getProperty("os.name").toLowerCase().contains("win"), OS.isWindows());
		// The trace is rendered under a fixed header and keeps the method names, including this
		// test's.
		String stack = OS.getStrFromStack(new Throwable().getStackTrace());
		assertTrue(stack.startsWith("Current stack :\n"));
		assertTrue(stack.contains("platformAndStack"));
	}
}
