/*
 * Sends messages through an in-memory, non-persistent broker and reads them back with the matching
 * client. Rep messages, assembly messages and assembly retry messages each use their own queue,
 * named after the pod. A client given a status list writer records every received phyid as IN_WORK
 * under the message tenant, and the tests read those records from disk after the client closes. A
 * plain text message on the rep queue makes the client throw ClientException.
 */
package com.lanvebex.derived_object.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.StreamVersion;
import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.Rep;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailAssembly;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailOccurrence;
import com.lanvebex.infra.cloud.messaging.MessageBusClient;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;
import com.lanvebex.thbbuilderclient.statusList.IStatusListReadFromDisk.ReadFilter;
import com.lanvebex.thbbuilderclient.statusList.StatusListReadFromDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListWriteOnDisk;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.jms.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JmsMessagingTest {

	/**
	 * The vm transport starts a broker inside the JVM, and broker.persistent=false keeps its
	 * messages in memory.
	 */
	static final String URL = "vm://localhost?broker.persistent=false";
	/**
	 * The two phyids differ only in their last character.
	 */
	static final String REP1 = "BD7AE6CBCF1C4100E1F61724FE4783B0";
	static final String REP2 = "BD7AE6CBCF1C4100E1F61724FE4783B1";

	@TempDir
	Path dir;

	static Rep rep(String phyid) {
		return new Rep(phyid, new ProcessingSpec(new StreamInfos.Resolved(ProcessingSpec.ConversionInputFormat.CGR, "CATPart",
				"f.cgr", new StreamVersion("stamp", "12"), 42), Arrays.asList(ConvertActions.TWODTHB, ConvertActions.OCTREE)));
	}

	static ThumbnailAssembly assembly(String root) {
		// Each assembly holds one occurrence of REP1, with sixteen numbers forming a 4×4 identity
		// matrix, plus six box numbers.
		return new ThumbnailAssembly(Arrays.asList(new ThumbnailOccurrence(REP1, "1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1")), root,
				Arrays.asList(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));
	}

	/**
	 * Collecting into a TreeSet makes the phyids comparable as a set, whatever order the message
	 * holds them in.
	 */
	static Set<String> phyids(MessageWrapper mw) {
		Set<String> ids = new TreeSet<>();
		mw.getContent().forEach(t -> ids.add(t.getPhyid()));
		return ids;
	}

	@Test
	void repsGoThroughTheQueueAndAreRecordedInWork() throws Exception {
		// Tests on the same queue type use different pods (pod1, pod2, pod3), so no test reads
		// another's messages.
		MessagingConf.ForReps conf = new MessagingConf.ForReps(URL, null, "user", "pwd", "pod1");
		StatusListWriteOnDisk islw = new StatusListWriteOnDisk(dir.toString());
		MessageWrapper.ForReps sent = new MessageWrapper.ForReps(Arrays.asList(rep(REP1), rep(REP2)), "tenant1");
		try (Client.ForReps client = new Client.ForReps(conf, islw);
				ISender.ForReps sender = Sender.ForReps.buildRepSender(conf)) {
			sender.sendMessageToRepQueue(sent);
			// Receiving blocks until a message arrives, so a 20 second preemptive timeout keeps a
			// lost message from hanging the test.
			MessageWrapper.ForReps got = assertTimeoutPreemptively(Duration.ofSeconds(20), client::receiveFromRepQueue);
			assertEquals(sent.id, got.id);
			assertEquals("tenant1", got.tenant);
			assertEquals(Set.of(REP1, REP2), phyids(got));
			assertEquals(sent.reps.get(0).procSpec.actions, got.reps.get(0).procSpec.actions);
			// the shared sender instance sends the same way
			Sender.ForReps.buildRepSenderIfNeededElseReturnStaticSenderInstance(conf).sendMessageToRepQueue(sent);
			assertEquals(sent.id, assertTimeoutPreemptively(Duration.ofSeconds(20), client::receiveFromRepQueue).id);
		}
		// The records are read after the try block has closed client and sender, and both phyids
		// must be IN_WORK under tenant1 for each of the two actions of the rep.
		StatusListReadFromDisk reader = new StatusListReadFromDisk(dir.toString());
		for (ConvertActions a : Arrays.asList(ConvertActions.TWODTHB, ConvertActions.OCTREE)) {
			assertEquals(Set.of(REP1, REP2), reader.getObjsForFormatActionTenant(ProcessingSpec.ConversionInputFormat.CGR, a,
					new ReadFilter.ByStatus(ThumbnailRepStatus.IN_WORK), "tenant1", false).stream().map(e -> e.phyid).collect(Collectors.toSet()));
		}
	}

	@Test
	void assembliesGoThroughTheQueueAndAreRecordedInWork() throws Exception {
		MessagingConf.ForAssemblies conf = new MessagingConf.ForAssemblies(URL, null, "user", "pwd", "pod1");
		StatusListWriteOnDisk islw = new StatusListWriteOnDisk(dir.toString());
		MessageWrapper.ForAssemblies sent = new MessageWrapper.ForAssemblies(Arrays.asList(assembly(REP1), assembly(REP2)), "tenant1", "corr");
		try (Client.ForAssemblies client = new Client.ForAssemblies(conf, islw);
				ISender.ForAssemblies sender = Sender.ForAssemblies.buildAssemblySender(conf)) {
			sender.sendMessageToAssemblyQueue(sent);
			MessageWrapper.ForAssemblies got = assertTimeoutPreemptively(Duration.ofSeconds(20), client::receiveFromAssemblyQueue);
			assertEquals(sent.id, got.id);
			assertEquals("corr", got.correlationId);
			// An assembly's phyid is its root, so the roots REP1 and REP2 come back even though
			// both occurrences are REP1.
			assertEquals(Set.of(REP1, REP2), phyids(got));
			assertEquals(sent.assemblies.get(0).bbox, got.assemblies.get(0).bbox);
		}
		// Assemblies are recorded under the ASM format and TWODTHB.
		List<String> inWork = new StatusListReadFromDisk(dir.toString()).getObjsForFormatActionTenant(ProcessingSpec.ConversionInputFormat.ASM,
				ConvertActions.TWODTHB, new ReadFilter.ByStatus(ThumbnailRepStatus.IN_WORK), "tenant1", true)
				.stream().map(e -> e.phyid).sorted().collect(Collectors.toList());
		assertEquals(Arrays.asList(REP1, REP2), inWork);
	}

	@Test
	void assemblyRetriesGoThroughTheirOwnQueue() throws Exception {
		MessagingConf.ForAssemblies conf = new MessagingConf.ForAssemblies(URL, null, "user", "pwd", "pod2");
		// The retry client takes no status writer, and the correlation id is null here.
		MessageWrapper.ForAssembliesRetry sent = new MessageWrapper.ForAssembliesRetry(Arrays.asList(assembly(REP2)), "tenant2", null);
		try (Client.ForAssembliesRetry client = new Client.ForAssembliesRetry(conf);
				ISender.ForAssembliesRetry sender = Sender.ForAssembliesRetry.buildAssemblyRetrySender(conf)) {
			sender.sendMessageToAssemblyRetryQueue(sent);
			MessageWrapper.ForAssembliesRetry got = assertTimeoutPreemptively(Duration.ofSeconds(20), client::receiveFromAssemblyRetryQueue);
			assertEquals(sent.id, got.id);
			assertEquals("tenant2", got.tenant);
			assertEquals(Set.of(REP2), phyids(got));
		}
	}

	@Test
	void anUnreadableMessageIsAClientException() throws Exception {
		MessagingConf.ForReps conf = new MessagingConf.ForReps(URL, null, "user", "pwd", "pod3");
		// No status writer is given, since this message is never read successfully.
		try (Client.ForReps client = new Client.ForReps(conf, null)) {
			MessageBusClient bus = new MessageBusClient(URL, "user", "pwd");
			Session session = bus.createSession();
			// A separate bus client puts a raw text message straight on pod3's rep queue, without
			// using Sender.
			session.createProducer(session.createQueue(MessagingQueue.ForRepsQ.name("pod3"))).send(session.createTextMessage("text"));
			bus.closeConnection();
			assertThrows(IClient.ClientException.class,
					() -> assertTimeoutPreemptively(Duration.ofSeconds(20), client::receiveFromRepQueue));
		}
	}

	@Test
	void queueNamesFollowThePod() {
		// A queue name is a fixed prefix, the pod and a queue suffix, and the retry queue puts
		// "retry_" before the pod.
		assertEquals("3DSpace.pod1.MID.THBqueue", MessagingQueue.ForRepsQ.name("pod1"));
		assertEquals("3DSpace.pod1.MID.Assemblyqueue", MessagingQueue.ForAssembliesQ.name("pod1"));
		assertEquals("3DSpace.retry_pod1.MID.Assemblyqueue", MessagingQueue.ForAssembliesRetryQ.name("pod1"));
	}
}
