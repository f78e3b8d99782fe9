/*
 * Lists the builder's actions, each paired with a format code string and a save location, and maps
 * them by constant name to and from the protobuf enum. The save-location checks treat BOTH as
 * matching either target, so NONE answers false to both.
 */
package com.lanvebex.thbbuilderclient.status;

import com.lanvebex.derived_object.tasklist.protogen.ProtoBufV2;

public enum ConvertActions {
	// Technically SEND_TO_VISU isn't a conversion but it is an action that is done by the builder
	TWODTHB("6", SaveLocation.FCS),
	NAVREP("4", SaveLocation.FCS),
	OCTREE("5", SaveLocation.CONSOBOX),
	DOCPDF("7", SaveLocation.CONSOBOX),
	XCAD("9", SaveLocation.CONSOBOX), 
	SEND_TO_VISU("_", SaveLocation.NONE),
	/**
	 * Shares format "5" with OCTREE, so the format string alone does not identify the action.
	 */
	OCTREE_FROM_BBOX("5", SaveLocation.CONSOBOX)
	;
	
	
	public final String format;
	public final SaveLocation loc;
	
	ConvertActions(String format, SaveLocation loc) {
		this.format = format;
		this.loc = loc;
	}
	
	public boolean isSaveToFCS() {
		return loc == SaveLocation.FCS || loc == SaveLocation.BOTH;
	}

	public boolean isSaveToConsoBox() {
		return loc == SaveLocation.CONSOBOX || loc == SaveLocation.BOTH;
	}
	
	public static enum SaveLocation {
		FCS, CONSOBOX, BOTH, NONE
	}
	
	
	/**
	 * Conversion in either direction goes by constant name, so valueOf throws
	 * IllegalArgumentException if the other enum has no constant with the same name.
	 */
	public ProtoBufV2.ConvertActions.e toProtoObject() {
		return ProtoBufV2.ConvertActions.e.valueOf(this.name());
	}
	
	public static ConvertActions fromProtoObject(ProtoBufV2.ConvertActions.e e) {
		return ConvertActions.valueOf(e.name());
	}
}
