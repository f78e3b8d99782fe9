/*
 * Checks that each named logger writes into its own file in the folder it is given, including the
 * formats of the perf, status count and conversion result lines. It also checks that when the
 * folder can't be used the logger writes into the temp folder instead. When the temp folder is
 * missing too, creating and using the logger still throws nothing.
 */
package com.lanvebex.derived_object.logger;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapperV2;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {

	@TempDir
	Path dir;

	static String read(Path file) throws Exception {
		// A missing file reads as empty text, so a failing check shows up as a false assertion
		// rather than an exception.
		return Files.exists(file) ? Files.readString(file) : "";
	}

	@Test
	void linesLandInTheNamedFileOfTheFolder() throws Exception {
		// The logger writes this folder's FCSSide file, and tmpfs must be set after initLogging.
		FCSSide.initLogging(dir.toString());
		assertNotNull(FCSSide.tmpfs);
		String mark = UUID.randomUUID().toString();
		FCSSide.log.logger.info(mark);
		assertTrue(read(dir.resolve(Log.LOG_NAMES.FCSSide.fileName)).contains(mark));

		MQLClientSide.redirectLogging(dir.toString());
		Log log = MQLClientSide.log;
		log.perfo(Log.PerfoSteps.CHECKOUT, "m1");
		// The second form puts its context text right after the tag, before the message.
		log.perfo(Log.PerfoSteps.CHECKOUT, "ctx", "m2");
		log.perfoSummary();
		// The status line reports the running total, 9999 + 2 = 10001.
		log.statusReceived(9_999);
		log.statusReceived(2);
		AnswerMessageWrapperV2 amw = new AnswerMessageWrapperV2("mw-" + mark, new HashMap<>());
		amw.put("P1", ThumbnailRepStatus.XCV_OK, Arrays.asList(ConvertActions.NAVREP));
		// For phyid P1 the wrapper prints each action with its status, here NAVREP : XCV_OK.
		log.log(amw, "P1");
		log.log(amw);
		String text = read(dir.resolve(Log.LOG_NAMES.MQLClientSide.fileName));
		assertTrue(text.contains("[PERFO][Checkout start] m1"));
		assertTrue(text.contains("[PERFO][Checkout end]ctx m2"));
		assertTrue(text.contains("CHECKOUT : "));
		assertTrue(text.contains("[NSTATUS] We have received : 10001 status"));
		assertTrue(text.contains("[CONVERSION RESULTS] for message mw-" + mark + " and id P1 : NAVREP : XCV_OK"));

		MQLClientSideTaskList.redirectLogging(dir.toString());
		MQLClientSideTaskList.log.logger.info(mark);
		assertTrue(read(dir.resolve(Log.LOG_NAMES.MQLClientSideTaskList.fileName)).contains(mark));
	}

	@Test
	void anUnwritableFolderFallsBackToTheTempFolder() throws Exception {
		String mark = UUID.randomUUID().toString();
		// A folder that doesn't exist makes the log go to the file of the same name in the temp
		// folder.
		new Log(Log.LOG_NAMES.CommandCrawl, dir.resolve("missing/folder").toString(), LogTest.class).logger.info(mark);
		assertTrue(read(Paths.get(Log.getTMPfile(), Log.LOG_NAMES.CommandCrawl.fileName)).contains(mark));

		// nor in the temp folder: the logger keeps its appenders
		String tmp = Log.getTMPfile();
		// The temp folder property points at a missing path only inside this try, and the finally
		// block restores it for the tests that follow.
		System.setProperty("java.io.tmpdir", dir.resolve("missing/tmp").toString());
		try {
			new Log(Log.LOG_NAMES.CommandCrawl, dir.resolve("missing/folder").toString(), LogTest.class).logger.info(mark);
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
	}
}
