/*
 * Sends the same rep messages over two channels and prints what comes back. For the task list, a
 * TaskListServer on a free local port files posted messages under a task-list folder; senders are
 * built from its URL and clients read that folder, handing messages to a StatusListSourceSender
 * that writes them into an on-disk status list. After the server stops, the synthesis of that
 * status list is printed per tenant and action. The same reps then go through JMS over a broker
 * inside the JVM.
 */
package com.lanvebex.derived_object.example;

import com.lanvebex.derived_object.ProcessingAnswer;
import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.StreamVersion;
import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.Client;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.Rep;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailAssembly;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailOccurrence;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.derived_object.messaging.IStatuseable;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.MessagingConf;
import com.lanvebex.derived_object.messaging.Sender;
import com.lanvebex.derived_object.messaging.Stream;
import com.lanvebex.derived_object.tasklist.server.TaskListServer;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ISourceSender;
import com.lanvebex.thbbuilderclient.statusList.IStatusListReadFromDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;
import com.lanvebex.thbbuilderclient.statusList.StatusListReadFromDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListWriteOnDisk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;

/**
 * The library's example: messages sent over the task list (HTTP then disk) and over JMS, received
 * back and recorded in an on-disk status list.
 */
public class TaskListExample {

	/**
	 * The status-list side that the clients are handed: it records each received message.
	 */
	static class StatusListSourceSender implements ISourceSender {
		/**
		 * The writer all submitted messages go to; its folder is the one read later for the
		 * synthesis.
		 */
		private final StatusListWriteOnDisk statusList;

		StatusListSourceSender(StatusListWriteOnDisk statusList) {
			this.statusList = statusList;
		}

		@Override
		public void submit(MessageWrapper msg) throws StatusListException {
			// Forwards the whole wrapper, so each rep in it gets a status-list entry.
			statusList.submit(msg);
		}

		@Override
		public void update(IStatuseable statuseable, ProcessingAnswer pa, String localChecksum, boolean cleanAfterUse) {
			// Not supported here; a call ends the run with UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		public void pushStream(Stream stream, String path, IHasConvertActions iHasConvertActions, String customResultTypeNameForLogging) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ISourceSender init(Map<String, ? extends Object> ctx) {
			// Ignores the context and returns itself, so the same writer serves every client.
			return this;
		}
	}

	/**
	 * Builds a rep with a resolved CGR stream named after the phyid (file phyid.cgr, size 1024)
	 * and asks for two actions, TWODTHB and OCTREE.
	 */
	static Rep rep(String phyid) {
		return new Rep(phyid, new ProcessingSpec(new StreamInfos.Resolved(ProcessingSpec.ConversionInputFormat.CGR, "CATPart",
				phyid + ".cgr", new StreamVersion("stamp", "1"), 1024), Arrays.asList(ConvertActions.TWODTHB, ConvertActions.OCTREE)));
	}

	public static void main(String... argv) throws Exception {
		// keeps the console to warnings, so the lines below stand out
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
		// Status list and task list sit side by side under one fresh temp directory.
		Path work = Files.createTempDirectory("tasklist-example");
		Path statusDir = work.resolve("statuslist");
		String taskListRoot = work.resolve("tasklist").toString();
		ISourceSender sourceSender = new StatusListSourceSender(new StatusListWriteOnDisk(statusDir.toString()));

		// Port 0 lets the system pick a free port; getURL returns the port actually bound.
		TaskListServer server = new TaskListServer(taskListRoot, 0);
		MessageWrapper.ForReps reps = new MessageWrapper.ForReps(
				Arrays.asList(rep("BD7AE6CBCF1C4100E1F61724FE4783B0"), rep("BD7AE6CBCF1C4100E1F61724FE4783B1")), "tenant1");
		// One assembly for tenant1 whose single occurrence points at the first rep's phyid, with
		// its transform given as a text of sixteen numbers.
		MessageWrapper.ForAssemblies assemblies = new MessageWrapper.ForAssemblies(Arrays.asList(new ThumbnailAssembly(
				Arrays.asList(new ThumbnailOccurrence("BD7AE6CBCF1C4100E1F61724FE4783B0", "1 0 0 0 0 1 0 0 0 0 1 0 0 0 0 1")),
				"BD7AE6CBCF1C4100E1F61724FE4783C0", Collections.emptyList())), "tenant1", null);
		// The resources close in reverse order before the finally block stops the server.
		try (ISender.ForReps repSender = ISender.Factory.buildRepsTaskListSender(server.getURL());
				ISender.ForAssemblies asmSender = ISender.Factory.buildAssembliesTaskListSender(server.getURL());
				IClient.ForReps repClient = IClient.Factory.buildRepsTaskListClient(taskListRoot, sourceSender);
				IClient.ForAssemblies asmClient = IClient.Factory.buildAssembliesTaskListClient(taskListRoot, sourceSender)) {
			// Each send posts to the server, which files the message on disk for the receive calls
			// below to read.
			repSender.sendMessageToRepQueue(reps);
			asmSender.sendMessageToAssemblyQueue(assemblies);
			print("task list", repClient.receiveFromRepQueue());
			print("task list", asmClient.receiveFromAssemblyQueue());
		} finally {
			// Stops the server even when sending or receiving threw.
			server.stop();
		}
		System.out.println("Status synthesis (tenant -> action -> status -> count):");
		// Read after the clients are closed, so all their submits are on disk.
		Map<String, Map<ConvertActions, Map<com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus, Integer>>> synthesis = new StatusListReadFromDisk(
				statusDir.toString()).getRepSynthesis(ProcessingSpec.ConversionInputFormat.CGR, new IStatusListReadFromDisk.ReadFilter.HashtagNoFilter());
		synthesis.forEach((tenant, actions) -> actions.forEach((action, counts) -> {
			// Actions with no entries map to empty counts and are skipped.
			if (!counts.isEmpty())
				System.out.println("  " + tenant + " " + action + " " + counts);
		}));

		MessagingConf.ForReps conf = new MessagingConf.ForReps("vm://localhost?broker.persistent=false", null, "user", "credential", "pod1");
		try (Client.ForReps jmsClient = new Client.ForReps(conf, null);
				ISender.ForReps jmsSender = Sender.ForReps.buildRepSender(conf)) {
			// The same reps object is sent again, now over JMS.
			jmsSender.sendMessageToRepQueue(reps);
			print("JMS", jmsClient.receiveFromRepQueue());
		}
	}

	static void print(String channel, MessageWrapper mw) {
		// computeMessageWrapperContent gives the text printed for the message body, after its id
		// and tenant.
		System.out.println("Received over " + channel + ": " + mw.id + " for " + mw.tenant + ", " + mw.computeMessageWrapperContent());
	}
}
