/*
 * Lists the conversion actions a request can ask for; each carries a format code, a save location
 * and a WMS flag. isSaveToFCS and isSaveToConsoBox each also accept BOTH, so an action can match
 * both targets.
 */
package com.lanvebex.derived_object.messaging;

import java.io.Serializable;

/**
 * Wrapper for conversion answer messages.
 */
public class AnswerMessageWrapper implements Serializable {

	private static final long serialVersionUID = -8639346680119007265L;

	public static enum ConvertActions {
		TWODTHB("6", SaveLocation.FCS, true),
		NAVREP("4", SaveLocation.FCS, true),
		OCTREE("5", SaveLocation.CONSOBOX, true),
		DOCPDF("7" ,SaveLocation.CONSOBOX, false),
		XCAD("9", SaveLocation.CONSOBOX, false);

		public final String format;
		public final SaveLocation loc;
		public final boolean hasWMSMechanism;
		private ConvertActions(String s, SaveLocation l, boolean hasWMS) {
			format = s;
			loc = l;
			hasWMSMechanism = hasWMS;
		}

		public static enum SaveLocation {
			FCS, CONSOBOX, BOTH;
		}

		public boolean isSaveToFCS() {
			return loc == SaveLocation.FCS || loc == SaveLocation.BOTH;
		}

		public boolean isSaveToConsoBox() {
			return loc == SaveLocation.CONSOBOX || loc == SaveLocation.BOTH;
		}

		/**
		 * Returns false for every action constant.
		 */
		public boolean hasFallBackIfNoLocalConverter() {
			return false;
		}
	}
}
