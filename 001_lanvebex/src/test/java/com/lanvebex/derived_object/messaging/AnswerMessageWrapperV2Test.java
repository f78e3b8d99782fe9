/*
 * Checks the answer wrapper that holds, for each phyid, a status per convert action. It converts
 * the wrapper to a string and back, checks OK and KO per phyid and per action with defaults for
 * unknown entries, and applies bulk downgrades after failed uploads. Statuses map to processing
 * states and octree error codes. answer() marks P1 OK for TWODTHB and OCTREE, P2 timed out on
 * NAVREP, and P3 OK with no actions.
 */
package com.lanvebex.derived_object.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus.ProcStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AnswerMessageWrapperV2Test {

	static AnswerMessageWrapperV2 answer() {
		AnswerMessageWrapperV2 amw = new AnswerMessageWrapperV2("mw1", new HashMap<>());
		amw.put("P1", ThumbnailRepStatus.XCV_OK, Arrays.asList(ConvertActions.TWODTHB, ConvertActions.OCTREE));
		amw.put("P2", ThumbnailRepStatus.E_TIMEOUT, Arrays.asList(ConvertActions.NAVREP));
		amw.put("P3", ThumbnailRepStatus.XCV_OK, Collections.emptyList());
		return amw;
	}

	@Test
	void stringMapsRoundTrip() {
		AnswerMessageWrapperV2 amw = answer();
		amw.setReceipt("receipt");
		amw.bin.put("k", "v");
		// The round trip keeps the message id, the receipt, the bin map and the statuses of P1 and
		// P2.
		AnswerMessageWrapperV2 back = AnswerMessageWrapperV2.convertStrToRemoteExecAnswer(amw.convertRemoteExecAnswerToStr());
		assertEquals("mw1", back.messageid);
		assertEquals("receipt", back.getReceipt());
		assertEquals(Map.of("k", "v"), back.bin);
		assertEquals(amw.answers.get("P1"), back.answers.get("P1"));
		assertEquals(amw.answers.get("P2"), back.answers.get("P2"));
		// a phyid without actions is left out, and reads as missing either way
		assertFalse(back.answers.containsKey("P3"));
		assertEquals(amw.okFor("P3"), back.okFor("P3"));
	}

	@Test
	void statusChecks() {
		AnswerMessageWrapperV2 amw = answer();
		assertTrue(amw.okFor("P1"));
		// Only P1 is OK: P2 timed out, P3 has no actions, and P4 is unknown.
		assertFalse(amw.okFor("P2"));
		assertFalse(amw.okFor("P3"));
		assertFalse(amw.okFor("P4"));
		assertFalse(amw.allOK());
		assertFalse(amw.isKO("P1", ConvertActions.TWODTHB));
		// An action that a phyid lacks, or a phyid that isn't there at all, counts as KO.
		assertTrue(amw.isKO("P1", ConvertActions.NAVREP));
		assertTrue(amw.isKO("P2", ConvertActions.NAVREP));
		assertTrue(amw.isKO("P4", ConvertActions.NAVREP));
		assertEquals(ThumbnailRepStatus.E_TIMEOUT, amw.getStatusForAction("P2", ConvertActions.NAVREP));
		// A missing action or phyid reads as E_KO_ISSUE_IN_OUR_STACK.
		assertEquals(ThumbnailRepStatus.E_KO_ISSUE_IN_OUR_STACK, amw.getStatusForAction("P2", ConvertActions.OCTREE));
		assertEquals(ThumbnailRepStatus.E_KO_ISSUE_IN_OUR_STACK, amw.getStatusForAction("P4", ConvertActions.OCTREE));
		// P1's TWODTHB is OK and counts as an upload (FCS) action.
		assertTrue(amw.hasAtLeastOneFCSOK());

		amw.put("P2", ThumbnailRepStatus.XCV_OK, Arrays.asList(ConvertActions.NAVREP));
		amw.answers.remove("P3");
		// Once P2 is OK and P3 is gone every answer is OK, and the empty wrapper does not count as
		// all OK.
		assertTrue(amw.allOK());
		assertFalse(AnswerMessageWrapperV2.EMPTY_AMW.allOK());
	}

	@Test
	void failedUploadsTurnOKsToKO() {
		AnswerMessageWrapperV2 amw = answer();
		amw.putAllFCSKO();
		// The downgrade changes OK into E_KO_CHECKIN_FAIL for TWODTHB only, leaves OCTREE OK, and
		// keeps the timeout as it is.
		assertEquals(ThumbnailRepStatus.E_KO_CHECKIN_FAIL, amw.getStatusForAction("P1", ConvertActions.TWODTHB));
		assertEquals(ThumbnailRepStatus.XCV_OK, amw.getStatusForAction("P1", ConvertActions.OCTREE));
		assertEquals(ThumbnailRepStatus.E_TIMEOUT, amw.getStatusForAction("P2", ConvertActions.NAVREP));
		assertFalse(amw.hasAtLeastOneFCSOK());
		amw.putAllConsoboxKO();
		// The second downgrade turns the remaining OCTREE OK into E_KO_PUSH_TO_CB_FAIL, so no OK
		// is left anywhere.
		assertEquals(ThumbnailRepStatus.E_KO_PUSH_TO_CB_FAIL, amw.getStatusForAction("P1", ConvertActions.OCTREE));
		assertFalse(amw.hasAtLeastOneOK());
	}

	@Test
	void statusesMapToProcessingAndOctreeCodes() {
		assertEquals(ProcStatus.OK, ThumbnailRepStatus.XCV_OK.toProcStatus());
		assertEquals(ProcStatus.IN_WORK, ThumbnailRepStatus.IN_WORK.toProcStatus());
		assertEquals(ProcStatus.TO_RETRY, ThumbnailRepStatus.E_TIMEOUT.toProcStatus());
		// Missing triangles and a bounding box that is too big are not retried, while a timeout
		// is.
		assertEquals(ProcStatus.NO_RETRY, ThumbnailRepStatus.E_XCV_NO_TRIANGLES.toProcStatus());
		assertEquals(ProcStatus.NO_RETRY, ThumbnailRepStatus.E_XCV_TOO_BIG_BBOX.toProcStatus());
		// Five error statuses map to octree codes 0 to 4, and OK or not processed gives -1.
		assertEquals(0, ThumbnailRepStatus.E_XCV_NO_TRIANGLES.toOctreeErrorStatus());
		assertEquals(1, ThumbnailRepStatus.E_XCV_INVALID_CGR.toOctreeErrorStatus());
		assertEquals(2, ThumbnailRepStatus.E_XCV_TOO_BIG_BBOX.toOctreeErrorStatus());
		assertEquals(3, ThumbnailRepStatus.E_TIMEOUT.toOctreeErrorStatus());
		assertEquals(4, ThumbnailRepStatus.E_KO_CGR_TOO_BIG.toOctreeErrorStatus());
		assertEquals(-1, ThumbnailRepStatus.XCV_OK.toOctreeErrorStatus());
		assertEquals(-1, ThumbnailRepStatus.E_XCV_NOT_PROCESSED.toOctreeErrorStatus());
	}
}
