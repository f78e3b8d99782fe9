/*
 * Tests read the two public lists directly and clear them between steps. Setting refuse makes both
 * update and submit fail at once.
 */
package com.lanvebex.thbbuilderclient.status;

import com.lanvebex.derived_object.ProcessingAnswer;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.derived_object.messaging.IStatuseable;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.Stream;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: records what it is handed, and refuses with StatusListException when asked to.
 */
public class RecordingSourceSender implements ISourceSender {

	/**
	 * Holds the wrappers in submit order.
	 */
	public final List<MessageWrapper> submitted = new ArrayList<>();
	/**
	 * Holds one ProcessingAnswer for each accepted update call.
	 */
	public final List<ProcessingAnswer> updates = new ArrayList<>();
	/**
	 * Checked before anything is recorded, so a refused call leaves both lists unchanged.
	 */
	public boolean refuse = false;

	@Override
	public void update(IStatuseable statuseable, ProcessingAnswer pa, String localChecksum, boolean cleanAfterUse) throws StatusListException {
		if (refuse)
			throw new StatusListException("refused");
		updates.add(pa);
	}

	@Override
	public void submit(MessageWrapper msg) throws StatusListException {
		if (refuse)
			throw new StatusListException("refused");
		submitted.add(msg);
	}

	@Override
	public void pushStream(Stream stream, String path, IHasConvertActions iHasConvertActions, String customResultTypeNameForLogging) {
		// No test using this recorder may push a stream.
		throw new UnsupportedOperationException();
	}

	@Override
	public ISourceSender init(Map<String, ? extends Object> ctx) {
		// Ignores ctx and returns the same instance.
		return this;
	}
}
