/*
 * Checks how SourceDetector picks the source name. It falls back to THREEDSPACE when the property
 * file is absent, takes a pod id from the file text when that text has the expected form, and
 * reads the space flag from the environment.
 */
package com.lanvebex.derived_object.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SourceDetectorTest {

	@Test
	void withoutThePropertyFileTheSourceIs3dspace() {
		// Skipped on machines where the property file exists, since the default would not apply
		// there.
		assumeFalse(Files.exists(Paths.get(SourceDetector.PROP_FILE_PATH)));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures stdout so the output of main can be checked, and puts the real stream back in
		// finally.
		System.setOut(new PrintStream(printed, true));
		try {
			SourceDetector.main();
		} finally {
			System.setOut(out);
		}
		// after the logged warning
		assertTrue(printed.toString().endsWith(System.lineSeparator() + SourceDetector.THREEDSPACE + System.lineSeparator() + "false" + System.lineSeparator()));
		assertEquals(SourceDetector.THREEDSPACE, SourceDetector.getSource(LoggerFactory.getLogger(SourceDetectorTest.class)));
		assertFalse(SourceDetector.areWeOnCloudBasedOnPropFile());
	}

	@Test
	void theSpaceIsReadFromPodDefinitionName() {
		// surefire sets PodDefinitionName=EV6MT for the tests
		assertEquals("EV6MT", System.getenv("PodDefinitionName"));
		assertTrue(SourceDetector.areWeOnSpaceBasedOnMxEnvSh());
	}

	@Test
	void thePodNameIsReadFromThePropertyFileElseTheSourceIs3dspace() throws Exception {
		// the text read from the property file
		Field spc = SourceDetector.class.getDeclaredField("spc");
		spc.setAccessible(true);
		Logger log = LoggerFactory.getLogger(SourceDetectorTest.class);
		try {
			// With "podid=POD1_x" the source is POD1, the part before the underscore. A different
			// key or a value without an underscore falls back to THREEDSPACE.
			spc.set(null, "podid=POD1_x\n");
			assertEquals("POD1", SourceDetector.getSource(log));
			spc.set(null, "name=POD1_x\n");
			assertEquals(SourceDetector.THREEDSPACE, SourceDetector.getSource(log));
			spc.set(null, "podid=POD1\n");
			assertEquals(SourceDetector.THREEDSPACE, SourceDetector.getSource(log));
		} finally {
			spc.set(null, null);
		}
	}
}
