/*
 * Contract for pushing builder results: update records a processing answer for an item, submit
 * forwards a message, and pushStream sends a stream to a path. init takes a context map and
 * returns an ISourceSender, so a call on the new sender can follow it directly. Failures surface
 * as StatusListException or PushException, which wraps the cause.
 */
package com.lanvebex.thbbuilderclient.status;

import com.lanvebex.derived_object.ProcessingAnswer;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.derived_object.messaging.IStatuseable;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.Stream;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;

import java.util.Map;

public interface ISourceSender {
	static class PushException extends Exception {
		private static final long serialVersionUID = 1L;
		public PushException(Exception e) {
			super(e);
		}
	}
	
	public void update(IStatuseable statuseable, ProcessingAnswer pa, String localChecksum, boolean cleanAfterUse) throws StatusListException;
	public void submit(MessageWrapper msg) throws StatusListException;
	public void pushStream(Stream stream, String path, IHasConvertActions iHasConvertActions, String customResultTypeNameForLogging) throws PushException;
	
	/**
	 * By default the extra input-format argument is dropped and the four-argument pushStream is
	 * called, so an implementation that needs the value must override this overload.
	 */
	default public void pushStream(Stream stream, String path, IHasConvertActions iHasConvertActions, String customResultTypeNameForLogging, String inputFormatToBeOverridenBySendToVisu) throws PushException {
		pushStream(stream, path, iHasConvertActions, customResultTypeNameForLogging);
	}

	
	
	public ISourceSender init(Map<String, ? extends Object> ctx) ;
}
