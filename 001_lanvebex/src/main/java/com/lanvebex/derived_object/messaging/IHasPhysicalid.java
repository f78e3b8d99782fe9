/*
 * Declares the physical-id accessor shared by every task and status type.
 */
package com.lanvebex.derived_object.messaging;

public interface IHasPhysicalid {
	public String getPhyid();
}
