/*
 * Reports job status to an ISourceSender. Each report is a ProcessingAnswer built from the job's
 * stream infos, an action, a status and its retry count, and it is sent through the static
 * statusJob. That method logs a StatusListException instead of throwing it, so a failed report
 * does not stop the remaining reports of a loop.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.ProcessingAnswer;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ISourceSender;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;

public interface IStatuseable extends IHasPhysicalid {
	public StreamInfos getStreamInfos();
	/**
	 * Implementations that do not override this return null, so callers must handle a null result.
	 */
	public default ProjectVault getProjectVault() {
		return null;
	}
	
	public int getNbRetry();
	public void statusAllJobs(ISourceSender sender, String jobid, ThumbnailRepStatus status, String desc, boolean exec);
	
	public default void statusJob(ISourceSender sender, String jobid, ConvertActions action, ThumbnailRepStatus status, String desc, boolean exec) {
		statusJob(sender, this, new ProcessingAnswer(getStreamInfos(), action, status, getNbRetry()), desc, exec, jobid);
	}
	/**
	 * The jobid is used only in the log message. The update itself uses toStatus and answer.
	 */
	public static void statusJob(ISourceSender sender, IStatuseable toStatus, ProcessingAnswer answer, String desc, boolean exec, String jobid) {
		try {
			sender.update(toStatus, answer, desc, exec);
		} catch (StatusListException e) {
			MQLClientSide.log.logger.error("For message {}, error while submitting action {} of rep {} to the status list : ", jobid, answer.action, toStatus.getPhyid(), e);
		}
	}

	/**
	 * Sends one separate update per action. The stream infos and the retry count are read again
	 * for each action, and an empty iterable sends nothing.
	 */
	public static void statusJobs(ISourceSender sender, IStatuseable toStatus, ThumbnailRepStatus status, Iterable<ConvertActions> actions, String desc, boolean exec, String jobid) {
		for(ConvertActions a : actions) {
			statusJob(sender, toStatus, new ProcessingAnswer(toStatus.getStreamInfos(), a, status, toStatus.getNbRetry()), desc, exec, jobid);
		}
	}

	/**
	 * Each job picks its own actions through its statusAllJobs implementation.
	 */
	public static void statusJobsGrouped(ISourceSender sender, Iterable<? extends IStatuseable> jobs, String jobid, ThumbnailRepStatus status, String desc, boolean exec) {
		for(IStatuseable j : jobs) {
			j.statusAllJobs(sender, jobid, status, desc, exec);
		}
	}
}
