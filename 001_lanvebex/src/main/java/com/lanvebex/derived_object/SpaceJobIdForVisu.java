/*
 * Identifies a visualization job by physical id, tenant and action, with a dash-separated text
 * form and a concatenated URI form.
 */
package com.lanvebex.derived_object;

public class SpaceJobIdForVisu {
	public final String physicalid;
	public final String tenant;
	public final ConvertActionsForVisu action;

	public enum ConvertActionsForVisu {

		PR("PR"), RR("RR"), BR("BR"), TWODT("2DT"), TWODTA("2DTA");

		private final String name;

		private ConvertActionsForVisu(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	public SpaceJobIdForVisu(String physicalid, String tenant, ConvertActionsForVisu action) {
		this.physicalid = physicalid;
		this.tenant = tenant;
		this.action = action;
	}

	/**
	 * Uses the constant name rather than its label (TWODT, not 2DT) so that fromString can map it
	 * back; tenant t1, id abc and action PR give t1-abc-PR.
	 */
	@Override
	public String toString() {
		return this.tenant + "-" + this.physicalid + "-" + action.name();
	}

	public String toURI(String zone) {
		return this.physicalid + this.tenant + zone + action.name();
	}

	/**
	 * Returns null unless splitting on dashes gives exactly three parts, so a tenant or id that
	 * contains a dash cannot be read back; an unknown action name makes valueOf throw.
	 */
	public static SpaceJobIdForVisu fromString(String s) {

		String[] split_res = s.split("-");
		if (split_res.length == 3) {
			return new SpaceJobIdForVisu(split_res[1], split_res[0], ConvertActionsForVisu.valueOf(split_res[2]));
		}
		return null;
	}
}
