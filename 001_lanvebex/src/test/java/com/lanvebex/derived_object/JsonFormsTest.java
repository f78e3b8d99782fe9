/*
 * Round-trips processing specs and processing answers through JSON and checks how partial or
 * malformed JSON is read. A spec keeps the actions it recognizes, and it becomes null when no
 * known action is left, its stream fields are missing, the JSON is cut off, or the input is empty
 * or null. A list of answers keeps each entry it can read and drops the rest, and answer URI keys
 * depend on the stream and the action but not on status or retries.
 */
package com.lanvebex.derived_object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derived_object.ProcessingSpec.ConversionInputFormat;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JsonFormsTest {

	static final Logger logger = LoggerFactory.getLogger(JsonFormsTest.class);
	/**
	 * Stamp "stamp", version "17" and size 77 are what the round trip must bring back.
	 */
	static final StreamInfos.Resolved SI = new StreamInfos.Resolved(ConversionInputFormat.CGR, "CATPart", "a.cgr",
			new StreamVersion("stamp", "17"), 77);

	@Test
	void specRoundTripsThroughJson() {
		ProcessingSpec.Resolved spec = new ProcessingSpec.Resolved(SI, Arrays.asList(ConvertActions.TWODTHB, ConvertActions.OCTREE));
		ProcessingSpec.Resolved back = ProcessingSpec.Resolved.fromJson(spec.toJson(), logger);
		assertEquals(spec.actions, back.actions);
		// The key with version compares the stream's identity, including its version.
		assertEquals(SI.getKeyWithVersion(), back.si.getKeyWithVersion());
		assertEquals(77, back.si.streamSizeInBytes);
		assertEquals(ConversionInputFormat.CGR, back.si.cif);
	}

	@Test
	void specFromPartialOrMalformedJson() {
		// This spec gives format, version, file format and file name but no stream size.
		String spec = "\"spec\":{\"format\":\"CGR\",\"version\":\"v@|@|@|@1\",\"fileformat\":\"CATPart\",\"filename\":\"a.cgr\"}";
		// "BOGUS" and the number 3 are skipped, so only NAVREP is kept, and the missing size reads
		// as -1.
		ProcessingSpec.Resolved read = ProcessingSpec.Resolved.fromJson("{\"actions\":[\"BOGUS\",\"NAVREP\",3]," + spec + "}", logger);
		assertEquals(EnumSet.of(ConvertActions.NAVREP), read.actions);
		assertEquals(-1, read.si.streamSizeInBytes);
		// When no known action is left the whole spec is null.
		assertNull(ProcessingSpec.Resolved.fromJson("{\"actions\":[\"BOGUS\"]," + spec + "}", logger));
		// A spec without format or version is null.
		assertNull(ProcessingSpec.Resolved.fromJson("{\"actions\":[\"NAVREP\"],\"spec\":{\"fileformat\":\"CATPart\",\"filename\":\"a\"}}", logger));
		// Taking out the closing braces makes the JSON incomplete, which also gives null.
		assertNull(ProcessingSpec.Resolved.fromJson("{\"actions\":[\"NAVREP\"]," + spec.replace("}", ""), logger));
		assertNull(ProcessingSpec.Resolved.fromJson("", logger));
		assertNull(ProcessingSpec.Resolved.fromJson(null, logger));
	}

	@Test
	void answersRoundTripThroughJson() {
		// The second answer has implicit stream infos that hold only the DELETE format, and they
		// must read back as not explicit.
		List<ProcessingAnswer> back = ProcessingAnswer.fromJson(ProcessingAnswer.toJson(Arrays.asList(
				new ProcessingAnswer(SI, ConvertActions.OCTREE, ThumbnailRepStatus.E_TIMEOUT, 2),
				new ProcessingAnswer(new StreamInfos.Implicit(ConversionInputFormat.DELETE), ConvertActions.SEND_TO_VISU,
						ThumbnailRepStatus.XCV_OK, 0))), logger);
		assertEquals(2, back.size());
		ProcessingAnswer first = back.get(0);
		assertEquals(SI.getKeyWithVersion(), ((StreamInfos.Resolved) first.si).getKeyWithVersion());
		assertEquals(ConvertActions.OCTREE, first.action);
		assertEquals(ThumbnailRepStatus.E_TIMEOUT, first.status);
		assertEquals(2, first.nbRetry);
		ProcessingAnswer second = back.get(1);
		assertFalse(second.si.isExplicit);
		assertEquals(ConversionInputFormat.DELETE, second.si.cif);
		assertEquals(ThumbnailRepStatus.XCV_OK, second.status);
	}

	@Test
	void answersFromPartialOrMalformedJson() {
		String good = "{\"format\":\"CGR\",\"action\":\"NAVREP\",\"status\":\"XCV_OK\"}";
		String partial = "{\"format\":\"CGR\",\"filename\":\"a\",\"action\":\"NAVREP\",\"status\":\"XCV_OK\"}";
		String unknown = "{\"format\":\"CGR\",\"action\":\"NAVREP\",\"status\":\"NOPE\"}";
		// The partial entry and the NOPE status are dropped, and the good entry is still returned
		// although the text is cut off after it.
		List<ProcessingAnswer> read = ProcessingAnswer.fromJson("{\"answer\":[" + partial + "," + unknown + "," + good + ",{\"format\":", logger);
		assertEquals(1, read.size());
		assertEquals(ConvertActions.NAVREP, read.get(0).action);
		// A missing retry count reads as 0.
		assertEquals(0, read.get(0).nbRetry);
		// Null input gives an empty list, not null.
		assertTrue(ProcessingAnswer.fromJson(null, logger).isEmpty());
	}

	@Test
	void keysForURIDependOnStreamAndAction() throws Exception {
		// The key is 24 characters long, stays the same when only status or retry count changes,
		// and changes with the action.
		String key = new ProcessingAnswer(SI, ConvertActions.OCTREE, ThumbnailRepStatus.XCV_OK, 0).getKeyForURI();
		assertEquals(24, key.length());
		assertEquals(key, new ProcessingAnswer(SI, ConvertActions.OCTREE, ThumbnailRepStatus.E_TIMEOUT, 3).getKeyForURI());
		assertNotEquals(key, new ProcessingAnswer(SI, ConvertActions.NAVREP, ThumbnailRepStatus.XCV_OK, 0).getKeyForURI());
	}
}
