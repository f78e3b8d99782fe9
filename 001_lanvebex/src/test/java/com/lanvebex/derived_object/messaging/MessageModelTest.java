/*
 * Checks that rep and assembly message wrappers survive a protobuf byte round trip, and that
 * building a wrapper refuses duplicate tasks and too many CGRs. Each test builds Rep or
 * ThumbnailAssembly tasks around a ProcessingSpec and wraps them in a MessageWrapper. Round-trip
 * tests then serialize with toProtoBytes, parse the bytes back with fromProtoBytes and compare
 * fields one by one. The tests share no state, so they can run in any order.
 */
package com.lanvebex.derived_object.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.ProcessingSpec.ConversionInputFormat;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.StreamVersion;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.Rep;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailAssembly;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailOccurrence;
import com.lanvebex.derived_object.messaging.MessageWrapper.DuplicateJobInMessageException;
import com.lanvebex.derived_object.messaging.MessageWrapper.TooManyThingsInMessageException.TooManyCGRsInMessageException;
import com.lanvebex.derived_object.tasklist.protogen.ProtoBufV2;
import com.lanvebex.thbbuilderclient.status.ConvertActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageModelTest {

	/**
	 * Wraps the varargs actions in a list for the ProcessingSpec constructor; the tests later
	 * compare the read-back actions with an EnumSet.
	 */
	static ProcessingSpec spec(StreamInfos si, ConvertActions... actions) {
		return new ProcessingSpec(si, Arrays.asList(actions));
	}

	@Test
	void repsRoundTripThroughProtobuf() throws Exception {
		// A Resolved stream carries a version and a size of 1234 bytes, and both must come back
		// unchanged.
		StreamInfos.Resolved resolved = new StreamInfos.Resolved(ConversionInputFormat.CGR, "CATPart", "a.cgr",
				new StreamVersion("stamp", "99"), 1234);
		StreamInfos.Explicit explicit = new StreamInfos.Explicit("pdf", "doc.pdf", ConversionInputFormat.FILE);
		// The three reps cover three constructor forms (vault and project, a retry count of 3,
		// neither) and the three stream kinds Resolved, Explicit and Implicit, so one round trip
		// checks each of them.
		MessageWrapper.ForReps sent = new MessageWrapper.ForReps(Arrays.asList(
				new Rep("P1", spec(resolved, ConvertActions.TWODTHB, ConvertActions.OCTREE), "vault1", "project1"),
				new Rep("P2", spec(explicit, ConvertActions.DOCPDF), 3),
				new Rep("P3", spec(new StreamInfos.Implicit(ConversionInputFormat.DELETE), ConvertActions.SEND_TO_VISU))), "tenant");

		MessageWrapper.ForReps got = MessageWrapper.ForReps.fromProtoBytes(sent.toProtoBytes());

		// A ForReps built without a correlation id reads back with its own id as the correlation
		// id.
		assertEquals(sent.id, got.id);
		assertEquals(sent.id, got.correlationId);
		assertEquals("tenant", got.tenant);
		assertFalse(got.isAssembly);
		Rep p1 = got.reps.get(0);
		assertEquals("P1", p1.physicalid);
		assertEquals(EnumSet.of(ConvertActions.TWODTHB, ConvertActions.OCTREE), p1.procSpec.actions);
		assertEquals("project1", p1.getProjectVault().project);
		assertEquals("vault1", p1.getProjectVault().vault);
		// The cast only works because the round trip keeps the Resolved kind of the stream.
		StreamInfos.Resolved r = (StreamInfos.Resolved) p1.getStreamInfos();
		assertEquals(resolved.getKeyWithVersion(), r.getKeyWithVersion());
		assertEquals(1234, r.streamSizeInBytes);
		assertEquals("99", r.version.timestamp);

		Rep p2 = got.reps.get(1);
		assertEquals(3, p2.getNbRetry());
		// A rep built without vault and project reads back with a null project vault, not an empty
		// one.
		assertNull(p2.getProjectVault());
		assertTrue(p2.getStreamInfos().isExplicit);
		assertFalse(p2.getStreamInfos().isResolved);
		assertEquals(explicit.getKey(), p2.getStreamInfos().getKey());

		Rep p3 = got.reps.get(2);
		// A rep built without a retry count reads back with 0.
		assertEquals(0, p3.getNbRetry());
		assertFalse(p3.getStreamInfos().isExplicit);
		assertEquals(ConversionInputFormat.DELETE, p3.getStreamInfos().cif);
	}

	@Test
	void assembliesRoundTripThroughProtobuf() throws Exception {
		// The bounding box holds six values and the retry count is 2; both are compared after the
		// round trip.
		ThumbnailAssembly a = new ThumbnailAssembly(Arrays.asList(new ThumbnailOccurrence("O1", "m1"), new ThumbnailOccurrence("O2", "m2")),
				"ROOT", Arrays.asList(-1.0, -2.0, -3.0, 1.0, 2.0, 3.0), 2);
		MessageWrapper.ForAssemblies sent = new MessageWrapper.ForAssemblies(Arrays.asList(a), "tenant", "corr");

		MessageWrapper.ForAssemblies got = MessageWrapper.ForAssemblies.fromProtoBytes(sent.toProtoBytes());

		assertEquals(sent.id, got.id);
		assertEquals("corr", got.correlationId);
		assertTrue(got.isAssembly);
		ThumbnailAssembly b = got.assemblies.get(0);
		assertEquals("ROOT", b.getPhyid());
		assertEquals(2, b.getNbRetry());
		assertEquals(a.bbox, b.bbox);
		assertEquals("O2", b.occs.get(1).physicalid);
		assertEquals("m2", b.occs.get(1).matrix);
		// The assembly was given no actions, yet it reads back with TWODTHB as its only action.
		assertEquals(EnumSet.of(ConvertActions.TWODTHB), b.getProcessingSpec().actions);
		// The summary counts 1 assembly and its 2 occurrences as 2 cgrs.
		assertEquals("1 assemblies(2 cgrs)", got.computeMessageWrapperContent());
	}

	@Test
	void unreadableBytesAreRefused() {
		// Three bytes that the test expects each parser to refuse.
		byte[] garbage = { (byte) 0xff, (byte) 0xff, (byte) 0xff };
		assertThrows(com.google.protobuf.InvalidProtocolBufferException.class, () -> MessageWrapper.ForReps.fromProtoBytes(garbage));
		// ForAssembliesRetry reports the same bytes as an IllegalArgumentException rather than the
		// protobuf exception.
		assertThrows(IllegalArgumentException.class, () -> MessageWrapper.ForAssembliesRetry.fromProtoBytes(garbage));
	}

	@Test
	void duplicateTasksAreRefused() throws Exception {
		ProcessingSpec cgr = spec(new StreamInfos.Implicit(ConversionInputFormat.CGR), ConvertActions.NAVREP);
		// The stream is the same Implicit CGR as in cgr and only the action differs, which is why
		// the pair below counts as a duplicate.
		ProcessingSpec other = spec(new StreamInfos.Implicit(ConversionInputFormat.CGR), ConvertActions.OCTREE);
		// Same physicalid and stream key, whatever the actions
		assertThrows(DuplicateJobInMessageException.class,
				() -> new MessageWrapper.ForReps(Arrays.asList(new Rep("P", cgr), new Rep("P", other, 2)), "t"));
		// Another stream for the same physicalid is not a duplicate
		new MessageWrapper.ForReps(Arrays.asList(new Rep("P", cgr),
				new Rep("P", spec(new StreamInfos.Implicit(ConversionInputFormat.DRAWING), ConvertActions.SEND_TO_VISU))), "t");
		// Both assemblies share the root "ROOT" but have different occurrences, and the
		// constructor still refuses them, so the assembly duplicate check goes by root.
		ThumbnailAssembly a1 = new ThumbnailAssembly(Arrays.asList(new ThumbnailOccurrence("O1", "m")), "ROOT", Collections.emptyList());
		ThumbnailAssembly a2 = new ThumbnailAssembly(Arrays.asList(new ThumbnailOccurrence("O2", "m")), "ROOT", Collections.emptyList());
		assertThrows(DuplicateJobInMessageException.class, () -> new MessageWrapper.ForAssemblies(Arrays.asList(a1, a2), "t", null));

		// A duplicate read from the wire yields null
		ProtoBufV2.Proto_Rep r = new Rep("P", cgr).toProtoObject();
		// Builds the wire bytes directly with the same rep added twice, which skips the
		// constructor check; fromProtoBytes then returns null instead of throwing.
		byte[] wire = ProtoBufV2.Proto_MessageWrapperForReps.newBuilder().setId("id").setCorrelationId("id").setTenant("t")
				.addReps(r).addReps(r).build().toByteArray();
		assertNull(MessageWrapper.ForReps.fromProtoBytes(wire));
	}

	@Test
	void tooManyCgrsAreRefused() throws Exception {
		List<Rep> reps = new ArrayList<>();
		// Exactly 1000 CGR reps are accepted; the 1001st makes the constructor throw, and n
		// reports 1001.
		for (int i = 0; i < 1000; i++)
			reps.add(new Rep("P" + i, spec(new StreamInfos.Implicit(ConversionInputFormat.CGR), ConvertActions.NAVREP)));
		new MessageWrapper.ForReps(reps, "t");
		reps.add(new Rep("P1000", spec(new StreamInfos.Implicit(ConversionInputFormat.CGR), ConvertActions.NAVREP)));
		TooManyCGRsInMessageException e = assertThrows(TooManyCGRsInMessageException.class, () -> new MessageWrapper.ForReps(reps, "t"));
		assertEquals(1001, e.n);

		// Assemblies count distinct occurrence physicalids: 700 + 700 sharing 600 make 800
		List<ThumbnailOccurrence> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>();
		// first holds O0 to O699 and second holds O100 to O799, so they share 600 ids and their
		// union is 800. third holds X0 to X699 and shares none with first, so that pair counts
		// 1400.
		for (int i = 0; i < 700; i++) {
			first.add(new ThumbnailOccurrence("O" + i, "m"));
			second.add(new ThumbnailOccurrence("O" + (i + 100), "m"));
			third.add(new ThumbnailOccurrence("X" + i, "m"));
		}
		MessageWrapper.ForAssemblies ok = new MessageWrapper.ForAssemblies(Arrays.asList(
				new ThumbnailAssembly(first, "A", Collections.emptyList()), new ThumbnailAssembly(second, "B", Collections.emptyList())), "t", null);
		assertEquals(800, ok.nCGRs);
		e = assertThrows(TooManyCGRsInMessageException.class, () -> new MessageWrapper.ForAssemblies(Arrays.asList(
				new ThumbnailAssembly(first, "A", Collections.emptyList()), new ThumbnailAssembly(third, "C", Collections.emptyList())), "t", null));
		assertEquals(1400, e.n);
	}

	@Test
	void streamVersionsKeepTheirParts() {
		// The integrity stamp contains the characters @ and | several times and still comes back
		// whole, while a string with none of them yields an empty timestamp.
		StreamVersion v = StreamVersion.fromProtoStr(new StreamVersion("a@|@|@|@b", "9").toProtoStr());
		assertEquals("a@|@|@|@b", v.integrityStamp);
		assertEquals("9", v.timestamp);
		assertEquals("", StreamVersion.fromProtoStr("plain").timestamp);
	}
}
