/*
 * Write side of the status list: records one status per phyid, action and tenant, split by the
 * asmThb flag, or submits a whole message; both report failures as StatusListException.
 */
package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

public interface IStatusListWriteOnDisk {
	public void update(String phyid, StreamInfos streamInfos, ConvertActions action, ThumbnailRepStatus status, String tenant, boolean asmThb) throws StatusListException;	
	public void submit(MessageWrapper msg) throws StatusListException;
}
