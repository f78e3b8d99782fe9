/*
 * Checks which ConvertActions a task reports to an ISourceSender, and with which status, retry
 * count and stream infos. A RecordingSourceSender keeps the ProcessingAnswer of each update, and
 * actions reduces those answers to a set of actions. The tests clear the recorded updates between
 * steps so each assertion sees only the last call.
 */
package com.lanvebex.derived_object.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derived_object.FCSParamsV2;
import com.lanvebex.derived_object.ProcessingAnswer;
import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.ProcessingSpec.ConversionInputFormat;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.StreamVersion;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.Rep;
import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteRep;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.RecordingSourceSender;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StatusReportingTest {

	/**
	 * A single Resolved CGR stream shared by every task; the answers are compared to it by
	 * equality.
	 */
	static final StreamInfos.Resolved SI = new StreamInfos.Resolved(ConversionInputFormat.CGR, "CATPart", "a.cgr",
			new StreamVersion("s", "1"), 10);

	static Set<ConvertActions> actions(RecordingSourceSender ss) {
		return ss.updates.stream().map(a -> a.action).collect(Collectors.toSet());
	}

	/**
	 * Builds a CompleteRep with the message wrapper id "mw" and a retry count of 1, the value
	 * asserted in the upload test.
	 */
	static CompleteRep complete(String phyid, ConvertActions... acts) {
		return new CompleteRep(phyid, "mw", new FCSParamsV2(new ProcessingSpec.Explicit(SI, Arrays.asList(acts))), SI, 1, false);
	}

	@Test
	void tasksReportTheirActions() {
		RecordingSourceSender ss = new RecordingSourceSender();
		Rep rep = new Rep("P1", new ProcessingSpec(SI, Arrays.asList(ConvertActions.TWODTHB, ConvertActions.OCTREE)), 2);
		// statusAllJobs sends one update for each action in the spec, and each update carries the
		// status, the rep's retry count of 2 and its stream infos.
		rep.statusAllJobs(ss, "job", ThumbnailRepStatus.E_TIMEOUT, "desc", false);
		assertEquals(EnumSet.of(ConvertActions.TWODTHB, ConvertActions.OCTREE), actions(ss));
		for (ProcessingAnswer a : ss.updates) {
			assertEquals(ThumbnailRepStatus.E_TIMEOUT, a.status);
			assertEquals(2, a.nbRetry);
			assertEquals(SI, a.si);
		}

		ss.updates.clear();
		// statusJob reports only the action it is given, here NAVREP, which is not in the rep's
		// own spec.
		rep.statusJob(ss, "job", ConvertActions.NAVREP, ThumbnailRepStatus.XCV_OK, "desc", false);
		assertEquals(EnumSet.of(ConvertActions.NAVREP), actions(ss));

		ss.updates.clear();
		Rep other = new Rep("P2", new ProcessingSpec(SI, Arrays.asList(ConvertActions.NAVREP)));
		IStatuseable.statusJobsGrouped(ss, Arrays.asList(rep, other), "job", ThumbnailRepStatus.IN_WORK, "desc", false);
		// The rep contributes 2 actions and other contributes 1, which gives 3 updates.
		assertEquals(3, ss.updates.size());

		// A refusing status list is only logged
		ss.refuse = true;
		// No assertion follows: the test passes as long as the refusal thrown by the recorder does
		// not escape statusJobs.
		IStatuseable.statusJobs(ss, rep, ThumbnailRepStatus.IN_WORK, rep.procSpec.actions, "desc", false, "job");
	}

	@Test
	void completeTasksReportAllOrUploadActions() {
		RecordingSourceSender ss = new RecordingSourceSender();
		CompleteRep rep = complete("P1", ConvertActions.TWODTHB, ConvertActions.OCTREE, ConvertActions.NAVREP);
		rep.statusAllJobs(ss, "job", ThumbnailRepStatus.XCV_OK, "desc", false);
		assertEquals(EnumSet.of(ConvertActions.TWODTHB, ConvertActions.OCTREE, ConvertActions.NAVREP), actions(ss));

		ss.updates.clear();
		rep.statusUploadJobs(ss, "job", ThumbnailRepStatus.E_KO_CHECKIN_FAIL, "desc", false);
		// statusUploadJobs reports TWODTHB and NAVREP but not OCTREE.
		assertEquals(EnumSet.of(ConvertActions.TWODTHB, ConvertActions.NAVREP), actions(ss));
		assertEquals(1, ss.updates.get(0).nbRetry);

		ss.updates.clear();
		// P1 contributes its 2 upload actions and P2, whose only action is OCTREE, contributes
		// none, so the group yields 2 updates.
		IHasConvertActions.statusUploadJobsGrouped(ss, Arrays.asList(rep, complete("P2", ConvertActions.OCTREE)), "job",
				ThumbnailRepStatus.E_KO_CHECKIN_FAIL, "desc", false);
		assertEquals(2, ss.updates.size());

		ss.updates.clear();
		// A task with no actions reports nothing and submits nothing.
		complete("P3").statusAllJobs(ss, "job", ThumbnailRepStatus.XCV_OK, "desc", false);
		assertTrue(ss.updates.isEmpty());
		assertEquals(Collections.emptyList(), ss.submitted);
	}
}
