package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.thbbuilderclient.status.ConvertActions;

/**
 * Per-list operations take the same key as the readers: tenant, input format, action and asmThb.
 */
public interface IStatusListOnDiskManage {
	/* Rewrites the file to optimise it only at a disk level, it doesn't change the content */
	public void compact(String tenantId, ProcessingSpec.ConversionInputFormat conversionInputFormat, ConvertActions conversionAction, boolean asmThb) throws StatusListException ;
	public void compact() throws StatusListException;
	
	/*Clears the statuslist */
	public void clear(String tenantId, ProcessingSpec.ConversionInputFormat conversionInputFormat, ConvertActions conversionAction, boolean asmThb) throws StatusListException ;
}
