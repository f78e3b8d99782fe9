/*
 * Runs a TaskListServer on a temporary root and checks end to end that messages posted through the
 * ISender factories reach IClient receivers reading the same root. Received messages are submitted
 * to the status sender and their files are removed. The server is built with port 0 and reached
 * through getURL, and it is stopped after each test. Every receive goes through within, so a hung
 * wait fails the test after 20 seconds.
 */
package com.lanvebex.derived_object.tasklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.Rep;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailAssembly;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailOccurrence;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.tasklist.communication.TaskListSender;
import com.lanvebex.derived_object.tasklist.server.TaskListServer;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.RecordingSourceSender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskListHttpTest {

	@TempDir
	Path root;

	/**
	 * Kept in a field so the AfterEach method stops it even when a test fails; it stays null in
	 * tests that start no server.
	 */
	private TaskListServer server;

	@AfterEach
	void stop() {
		if (server != null)
			server.stop();
	}

	/**
	 * Builds one ForReps message holding an Implicit CGR rep with the NAVREP action for each given
	 * id.
	 */
	static MessageWrapper.ForReps reps(String... phyids) throws Exception {
		Rep[] reps = new Rep[phyids.length];
		for (int i = 0; i < phyids.length; i++)
			reps[i] = new Rep(phyids[i], new ProcessingSpec(new StreamInfos.Implicit(ProcessingSpec.ConversionInputFormat.CGR),
					Arrays.asList(ConvertActions.NAVREP)));
		return new MessageWrapper.ForReps(Arrays.asList(reps), "tenant");
	}

	/**
	 * Counts the entries of a folder and closes the listing stream.
	 */
	static long files(Path folder) throws Exception {
		try (java.util.stream.Stream<Path> s = Files.list(folder)) {
			return s.count();
		}
	}

	/**
	 * JUnit runs the call in another thread and abandons it once the 20 seconds are up.
	 */
	static <T> T within(org.junit.jupiter.api.function.ThrowingSupplier<T> call) {
		return assertTimeoutPreemptively(Duration.ofSeconds(20), call);
	}

	@Test
	void repsAssembliesAndDeletesComeBackAndTheirFilesAreGone() throws Exception {
		server = new TaskListServer(root.toString(), 0);
		RecordingSourceSender ss = new RecordingSourceSender();
		MessageWrapper.ForReps reps = reps("R1", "R2");
		MessageWrapper.ForAssemblies asm = new MessageWrapper.ForAssemblies(Arrays.asList(new ThumbnailAssembly(
				Arrays.asList(new ThumbnailOccurrence("O1", "m")), "A1", Collections.emptyList())), "tenant", null);
		MessageWrapper.ForReps deletes = reps("D1");
		// The senders are closed before any client opens. The cached delete sender is not closed
		// here.
		try (ISender.ForReps rs = ISender.Factory.buildRepsTaskListSender(server.getURL());
				ISender.ForAssemblies as = ISender.Factory.buildAssembliesTaskListSender(server.getURL())) {
			rs.sendMessageToRepQueue(reps);
			as.sendMessageToAssemblyQueue(asm);
			ISender.Factory.cachedDeleteTaskListSender(server.getURL()).sendMessageToDeleteQueue(deletes);
		}
		try (IClient.ForReps rc = IClient.Factory.buildRepsTaskListClient(root.toString(), ss);
				IClient.ForAssemblies ac = IClient.Factory.buildAssembliesTaskListClient(root.toString(), ss);
				IClient.ForDeletes dc = IClient.Factory.buildDeletesTaskListClient(root.toString(), ss)) {
			assertEquals(reps.id, within(rc::receiveFromRepQueue).id);
			assertEquals("A1", within(ac::receiveFromAssemblyQueue).assemblies.get(0).rootPhysicalid);
			assertEquals("D1", within(dc::receiveFromDeleteQueue).reps.get(0).physicalid);
		}
		// Submissions arrive in the same order as the receives: reps, assembly, deletes.
		assertEquals(Arrays.asList(reps.id, asm.id, deletes.id), ss.submitted.stream().map(m -> m.id).collect(java.util.stream.Collectors.toList()));
		// After the receives, no folder keeps a file.
		for (String kind : Arrays.asList(TaskList.REP_FOLDER_NAME, TaskList.ASSEMBLY_FOLDER_NAME, TaskList.DELETE_FOLDER_NAME))
			assertEquals(0, files(root.resolve(kind)), kind);
	}

	@Test
	void retryRepsReachTheRepsOrRetryRepsClient() throws Exception {
		server = new TaskListServer(root.toString(), 0);
		RecordingSourceSender ss = new RecordingSourceSender();
		MessageWrapper.ForReps retry = reps("R9");
		// The cast is needed because sendMessageToRetryRepQueue is called on
		// TaskListSender.ForRepsOrRetryReps.
		try (TaskListSender.ForRepsOrRetryReps sender = (TaskListSender.ForRepsOrRetryReps) ISender.Factory.buildRetryRepsTaskListSender(server.getURL())) {
			sender.sendMessageToRetryRepQueue(retry);
		}
		// The retry message stays as one file in its own folder until a client reads it.
		assertEquals(1, files(root.resolve(TaskList.RETRYREP_FOLDER_NAME)));
		// The reps-or-retry client returns the retry message from receiveFromRepQueue.
		try (IClient.ForReps rc = IClient.Factory.buildRepsOrRetryRepsTaskListClient(root.toString(), ss)) {
			assertEquals(retry.id, within(rc::receiveFromRepQueue).id);
		}
		assertEquals(0, files(root.resolve(TaskList.RETRYREP_FOLDER_NAME)));
	}

	@Test
	void aRefusedStatusLeavesTheFileInPlace() throws Exception {
		server = new TaskListServer(root.toString(), 0);
		RecordingSourceSender ss = new RecordingSourceSender();
		// The recorder refuses the submit; the message is still returned, but its file stays in
		// the rep folder.
		ss.refuse = true;
		try (ISender.ForReps rs = ISender.Factory.buildRepsTaskListSender(server.getURL())) {
			rs.sendMessageToRepQueue(reps("R1"));
		}
		try (IClient.ForReps rc = IClient.Factory.buildRepsTaskListClient(root.toString(), ss)) {
			assertEquals("R1", within(rc::receiveFromRepQueue).reps.get(0).physicalid);
		}
		assertEquals(1, files(root.resolve(TaskList.REP_FOLDER_NAME)));
	}

	@Test
	void aFileThatDoesNotDecodeIsRemovedAndAnInterruptEndsTheWait() throws Exception {
		try (IClient.ForReps rc = IClient.Factory.buildRepsTaskListClient(root.toString(), new RecordingSourceSender())) {
			// There is no server here: the file is written straight into the rep folder, which
			// exists once the client is built.
			Path bad = Files.write(root.resolve(TaskList.REP_FOLDER_NAME).resolve("1"), "not base64!".getBytes());
			// A file that does not decode makes the receive throw ClientException, and the file is
			// deleted.
			assertThrows(IClient.ClientException.class, () -> within(rc::receiveFromRepQueue));
			assertFalse(Files.exists(bad));
			assertThrows(IClient.ClientException.class, () -> within(() -> {
				// An interrupt flag set before the wait makes the receive end with
				// ClientException.
				Thread.currentThread().interrupt();
				return rc.receiveFromRepQueue();
			}));
		}
	}

	@Test
	void aRelativeRootWorks() throws Exception {
		// A relative root under target, made unique with nanoTime, outside the temporary folder
		// that JUnit cleans.
		Path relative = Paths.get("target", "tasklist-" + System.nanoTime());
		server = new TaskListServer(relative.toString(), 0);
		RecordingSourceSender ss = new RecordingSourceSender();
		try (ISender.ForReps rs = ISender.Factory.buildRepsTaskListSender(server.getURL());
				IClient.ForReps rc = IClient.Factory.buildRepsTaskListClient(relative.toString(), ss)) {
			rs.sendMessageToRepQueue(reps("R1"));
			assertEquals("R1", within(rc::receiveFromRepQueue).reps.get(0).physicalid);
		}
		assertEquals(0, files(relative.resolve(TaskList.REP_FOLDER_NAME)));
	}

	@Test
	void aPostToNoServerFails() throws Exception {
		// Port 1 is expected to have no server, so the post ends in SenderException.
		try (ISender.ForReps rs = ISender.Factory.buildRepsTaskListSender("http://127.0.0.1:1")) {
			assertThrows(ISender.SenderException.class, () -> rs.sendMessageToRepQueue(reps("R1")));
		}
	}
}
