package com.lanvebex.derived_object.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapperV2;
import com.lanvebex.derived_object.os.OS;
import com.lanvebex.thbbuilderclient.status.ConvertActions;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class gather references to the different derived objects logger that can be used and initialize them with the correct properties.
 *
 */
public class Log {

	/** 
	 * Default prefix for the appender name.
	 */
	private static final String DEFAULT_APPENDER_NAME = "DerivedObjectsFCSSide_DefaultAppender";
	
	/**
	 * Constants for lookup.
	 */
	private static final String LOGBACK_CONTEXT = "ch.qos.logback.classic.LoggerContext";
	
	/**
	 * SLF4J logger for the class passed to the constructor. When logback is the backend, load()
	 * replaces its appenders and level.
	 */
	public final Logger logger;
	
	/**
	 * Enumerates the different log that can be used.
	 */
	public static enum LOG_NAMES {
		/**
		 * Each fileName is appended to the log folder and also names the appender, so two
		 * constants sharing a name would share a file.
		 */
		FCSSide("DerivedObjectsFCSSide.log"),
		MQLClientSideBBDEnv("BBDEnvMQLClientSide.log"),
		MQLClientSide("DerivedObjectsMQLClientSide.log"),
		MQLClientSideSemX("DerivedObjectsMQLClientSideSemX.log"),
		MQLClientSidePAPI("DerivedObjectsMQLClientSidePAPI.log"),
		MQLClientSideConso("DerivedObjectsMQLClientSideConso.log"),
		MQLClientSideStatusList("DerivedObjectsMQLClientSideStatusList.log"),
		MQLClientSideTaskList("DerivedObjectsMQLClientSideTaskList.log"),
		SubmitServlet("SubmitServletGeneric.log"),
		CommandCrawl("crawl.log"),
		CommandSubmit("submit.log"),
		ScalableSL("DerivedObjectsMQLClientSideScalableStatusList.log");
		
		public final String fileName;
		private LOG_NAMES(final String fileName) {
			this.fileName = fileName;
		}
	}

	/**
	 * Default known log folders for the cross-platform (Linux) environment.
	 */
	public static final String DEFAULT_LOG_FOLDER_LINUX_MQL_SIDE = "/var/log/DassaultSystemes";
	/**
	 * Used only off Windows, by getDefaultCrossPlatformOutputDirectory.
	 */
	public static final String DEFAULT_LOG_FOLDER_LINUX_FCS_SIDE = "/usr/local/FCS/logs";

	
    /**
     * Per-thread state for perfo timing, and a per-thread instance of DecimalFormat.
     */
	private final ThreadLocal<Long> timeOfLastPerfoCallForThisThread = new ThreadLocal<Long>();
	private final ThreadLocal<PerfoSteps> lastPerfoStepForThisThread = new ThreadLocal<PerfoSteps>();
	/**
	 * DecimalFormat is not thread-safe, so each thread formats with its own instance.
	 */
	private final ThreadLocal<DecimalFormat> df = ThreadLocal.withInitial(() -> newDecimalFormat());

    private static DecimalFormat newDecimalFormat() {
        final DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
		return df;
    }
	
	/**
	 * The constructor seeds every step with 0, so perfo() can unbox get(step) without a null
	 * check.
	 */
	private Map<PerfoSteps, Long> cumulatedTimePerStep = new ConcurrentHashMap<>();
	
	/*
	 * A counter which will be incremented by each call of perfo that will permit the dump of a summary every n call.
	 */
	private final AtomicLong perfocounter = new AtomicLong(0L);
	
	/*
	 * A counter which trigger information when a multiple of this count is reached
	 */
	private final AtomicLong nstatuscounter = new AtomicLong(0L);
	
	/**
	 * Counts perfo() calls from all threads together, not per thread.
	 */
	private static final long PERFOSUMMARYEVERYNTHCALL = 1000;
	/**
	 * A status line is logged each time the running total crosses a multiple of this.
	 */
	private static final long LOGEVERYNSTATUSRECEIVED = 10000;
	
	public Log(final LOG_NAMES locator, final String logFolder, final Class<?> c) {
		this.logger = LoggerFactory.getLogger(c);
		
		// The map is filled after load(), but load() never reads it, so this order does not
		// matter.
		load(locator, logFolder);
		
		for (final PerfoSteps step : PerfoSteps.values()) {
			this.cumulatedTimePerStep.put(step, 0L);
		}
	}
	
	private static boolean isLogFileWritable(final String logFilePath) {
		try {
			final File logFile = new File(logFilePath);
			
			// Creates the file as a side effect. An existing file that is read-only still fails
			// the canWrite test below.
			if (!logFile.exists() && !logFile.createNewFile()) {
				System.out.println("Logging failed to init to file : "+ logFilePath + ".");
				return false;
			}
			
			if(!logFile.canWrite()) {
				System.out.println("Logging failed to init to file : "+ logFilePath + ".");
				return false;
			}
			
			return true;
			
		} catch (SecurityException | IOException e) {
			System.out.println("Logging failed to init to file : "+ logFilePath + " with exception : " + e + ".");
			return false;
		}
	}
	
	private static final boolean isUsingLogbackBackend() {
		try {
			// The class is looked up by name so a missing logback jar yields false instead of an
			// error. The logback casts in load() run only when this is true.
			final Class<?> logbackContextClass = Class.forName(LOGBACK_CONTEXT);
			return logbackContextClass.isInstance(LoggerFactory.getILoggerFactory());
		} catch (final ClassNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Initialize logging to the given folder. If the log file is not writable there, falls back to the
	 * java.io.tmpdir folder. If logback is the backend, a rolling file appender replaces the logger's appenders.
	 * @param logFolder folder in which the log file is written
	 */
	private void load(final LOG_NAMES locator, final String logFolder) {
		
		// FIRST TEST FOR WRITABILITY
		final String logFilePath = logFolder + "/" + locator.fileName;
		
		if(!isLogFileWritable(logFilePath)) {
			// Not writable in the tmp folder either: the logger keeps its appenders.
			if(logFolder.equals(getTMPfile())) {
				return;
			}
			System.out.println("Will now try logging to System.getProperty(\"java.io.tmpdir\").");
			// The tmp folder becomes logFolder in the retry, so the rolled archives also go there.
			load(locator, getTMPfile());
			return;
		}
		
		
		// THE SYSTEM IS USING LOGBACK -> configure a specific appender & disable other appenders
		if(isUsingLogbackBackend()) {

			// We prepare the context configuration
			final LoggerContext ctx = ((ch.qos.logback.classic.Logger) this.logger).getLoggerContext();
			((ch.qos.logback.classic.Logger) this.logger).detachAndStopAllAppenders();

			// First create the appender
			final RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
			// Logback components need their context set before start().
			appender.setContext(ctx);
			appender.setName(DEFAULT_APPENDER_NAME +"_"+locator.fileName);
			appender.setFile(logFilePath);

			final FixedWindowRollingPolicy rpol = new FixedWindowRollingPolicy();

			rpol.setContext(ctx);
			// Keeps at most nine zipped archives beside the live file, for example
			// "DerivedObjectsFCSSide.log.1.log.zip" up to ".9.log.zip".
			rpol.setFileNamePattern(logFolder + "/" + locator.fileName+".%i.log.zip");
			rpol.setMinIndex(1);
			rpol.setMaxIndex(9);
			// Ties the policy to the appender whose file it renames on rollover.
			rpol.setParent(appender);
			rpol.start();

			final SizeBasedTriggeringPolicy<ILoggingEvent> tpol = new SizeBasedTriggeringPolicy<>();
			// Rollover happens once the live file passes 100MB, so one log takes about 1GB of
			// files before zipping.
			tpol.setMaxFileSize(FileSize.valueOf("100MB"));
			tpol.start();

			final PatternLayoutEncoder enc = new PatternLayoutEncoder();
			enc.setContext(ctx);
			enc.setPattern("%d [%thread] %-5level - %msg%n");
			enc.start();

			appender.setEncoder(enc);
			appender.setRollingPolicy(rpol);
			appender.setTriggeringPolicy(tpol);
			// Started last, once the encoder and both policies are set and started.
			appender.start();

			((ch.qos.logback.classic.Logger) this.logger).addAppender(appender);

			// Then set the correct level based on flags.
			final Level levelToInit = (ENV_VARIABLES.TRACE_LOG_LEVEL.isEnabled) ? Level.TRACE : Level.INFO;
			((ch.qos.logback.classic.Logger) this.logger).setLevel(levelToInit);
			((ch.qos.logback.classic.Logger) this.logger).setAdditive(false);

			// Prints logback's own status messages to the console, so configuration errors show up
			// there and not in the file.
			StatusPrinter.print(ctx);
		}
	}

	/**
	 * Writes one debug line listing every physical id with each action and its result.
	 */
	public void log(final AnswerMessageWrapperV2 message) {
		final StringBuilder sb = new StringBuilder();
		sb.append("[CONVERSION RESULTS] for message " + message.messageid + " : ");
		for (final String physicalid : message.answers.keySet()) {
			sb.append("\n");
			sb.append("\t\t");
			sb.append("For phyid " + physicalid + " : ");
			for (final ConvertActions actionKey : message.answers.get(physicalid).keySet()) {
				sb.append(actionKey.toString() + " : " + message.answers.get(physicalid).get(actionKey));
				sb.append(" - ");
			}
		}

		this.logger.debug(sb.toString());
	}

	public void log(final AnswerMessageWrapperV2 message, final String physicalid) {
		// An id absent from the answers produces no output at all.
		if (!message.answers.containsKey(physicalid)) {
			return;
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("[CONVERSION RESULTS] for message " + message.messageid + " and id " + physicalid + " : ");
		for (final ConvertActions actionKey : message.answers.get(physicalid).keySet()) {
			sb.append(actionKey.toString() + " : " + message.answers.get(physicalid).get(actionKey));
			sb.append(" - ");
		}

		this.logger.info(sb.toString());
	}
	
	
	/**
	 * Two consecutive perfo() calls on the same thread with the same step form one timed span.
	 */
	public enum PerfoSteps {
		GROUPEDSELECTQUERY("DoAGroupedSelectQuery"),
		GROUPEDSELECTQUERYASM("DoAGroupedSelectQueryAsm"),
		CREATETHBREPS("CreateTHBReps"),
		CREATETHBREPSASM("CreateTHBRepsAsm"),
		CREATEPLMDERIVEDOBJSANDBOPS("CreatePLMDerivedObjsAndBopsForUpload"),
		TICKETS("RetrieveTicketsOnAllLocations"),
		CALLREMOTEEXEC("CallRemoteExec"),
		CALLVISUJOBS("CallVisuJobs"),
		CHECKOUTSEMX("CheckoutSemX"),
		CALLSEMX("CallSemX"),
		CALLVISUJOBS_DELETE("CallVisuJobsDelete"),
		LOCAL_GEN_OCTREES("LocalGenOctrees"),
		PUSH_TO_CONSOBOX("PushToConsobox"),
		STATUSLISTUPDATEAFTERREMOTEEXEC("StatusListUpdateAfterRemoteExec"),
		READAMW("ReadAnswerMessageWrapper"),
		LOGANDSDUPDATENOUPLOAD("Log+SDUpdate_NoUpload"),
		LOGANDSDUPDATEUPLOAD("Log+SDUpdate_Upload"),
		REMOTEEXECINIT("RemoteExecInit"),
		CHECKOUT("Checkout"),
		WAITCONSUMER("WaitForConsumerTermination"),
		CHECKIN("Checkin"),
		CLEARBINARIESANDLOG("ClearBinariesAndLog");
		
		public final String message;
		private PerfoSteps(final String message) {
			this.message = message;
		}
		
	}
	
	public void perfo(final PerfoSteps step, final String details) {
		this.perfo(step, "", details);
	}
	
	/**
	 * Logs the time since this thread's previous perfo() call, whatever its step; a thread's first
	 * call logs 0. A repeated step closes the span and adds the time to its total. Example:
	 * perfo(CHECKOUT) then perfo(CHECKOUT) 5ms later logs "[5][PERFO]Checkout end" and adds
	 * 5,000,000 ns.
	 */
	public void perfo(final PerfoSteps step, final String context, final String details) {
		//Start the stopwatch
		Long lastCallForThread;
		final long timeSinceLastCallForThisThread = (((lastCallForThread = timeOfLastPerfoCallForThisThread.get()) == null) ? 0L : System.nanoTime() - lastCallForThread);
		timeOfLastPerfoCallForThisThread.set(System.nanoTime());
		
		
		String startOrEnd = " start";
		boolean isAnEnd = false;
		// A different step opens a new span. Any span still open is dropped without being added.
		if(step == lastPerfoStepForThisThread.get()) {
			// THis is the end of this span.
			this.cumulatedTimePerStep.merge(step, timeSinceLastCallForThisThread, Long::sum);
			startOrEnd = " end";
			isAnEnd = true;
		}
		
		this.logger.info("["+formatNanosInMillis(timeSinceLastCallForThisThread) +"][PERFO][{}]{} {}", step.message+startOrEnd, context, details);
		
		
		
		// The last step for this thread is this step only if this is not the end of measurement.
		this.lastPerfoStepForThisThread.set(isAnEnd ? null : step);
		
		// Every 1000th call from any thread prints the cumulated summary.
		if(this.perfocounter.incrementAndGet() % PERFOSUMMARYEVERYNTHCALL == 0) {
			perfoSummary();
		}
	}
	
	
	/**
	 * Method to get notified that we have received some more status.
	 * @param nbstatus number of status received
	 */
	public void statusReceived(final int nbstatus) {
		// The old total is taken from the same addAndGet, so the old and new totals fall in different
		// blocks only on a crossing. Example: 9,990 plus 20 gives 10,010, which logs once.
		final long total = this.nstatuscounter.addAndGet(nbstatus);
		if((total - nbstatus) / LOGEVERYNSTATUSRECEIVED != total / LOGEVERYNSTATUSRECEIVED) {
			this.logger.info("[NSTATUS] We have received : {} status since the JVM start.", total);
		}
	}
	
	/**
	 * Totals are in nanoseconds and percentages have at most two decimals. Steps at zero are
	 * skipped, and with no time recorded only the header is printed.
	 */
	public void perfoSummary() {

		this.logger.info("---------------- PERFO STEPS CUMULATED TIME:  ----------------");
		long totalDuration = 0;
        for (final Long duration : this.cumulatedTimePerStep.values()) {
        	if(duration == null) {
        		continue;
        	}
            totalDuration += duration;
        }

        if(totalDuration != 0) {
            for (final PerfoSteps step : PerfoSteps.values()) {
                if (this.cumulatedTimePerStep.containsKey(step) && this.cumulatedTimePerStep.get(step) != 0.0) {
                    this.logger.info("{} : {} time spent ({} % of total.)", step, this.cumulatedTimePerStep.get(step), this.df.get().format(100 * (this.cumulatedTimePerStep.get(step) / (double) totalDuration)));
                }
            }
        }
	}

	private String formatNanosInMillis(final long nanos) {
		// Nanoseconds to milliseconds: 1,234,567 ns gives "1.23".
		return this.df.get().format(nanos * 0.000001);
	}
	
	public static final String getTMPfile() {
		return System.getProperty("java.io.tmpdir");
	}
	
	
	/**
	 * The default log folder is not the same on the cross-platform env and on windows.
	 * On windows, the tmp folder is returned.
	 * 
	 * @param fCSSide true for the FCS side folder, false for the MQL side folder
	 * @return the default log folder
	 */
	public static final String getDefaultCrossPlatformOutputDirectory(final boolean fCSSide) {
		// Windows always gets java.io.tmpdir, whichever side is asked for.
		return OS.isWindows() ? getTMPfile() : (fCSSide) ? DEFAULT_LOG_FOLDER_LINUX_FCS_SIDE : DEFAULT_LOG_FOLDER_LINUX_MQL_SIDE;
	}
}
