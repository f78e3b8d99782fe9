/*
 * Describes a requested conversion as a stream info plus the set of actions to run on it, and
 * converts to and from the generated protobuf message. Resolved and Explicit narrow the
 * stream-info type by redeclaring si, so the subclass field and the base field hold the same
 * object. ConversionInputFormat lists the actions each input kind allows, which the constructor
 * checks with an assertion.
 */
package com.lanvebex.derived_object;

import com.lanvebex.derived_object.tasklist.protogen.ProtoBufV2;
import com.lanvebex.thbbuilderclient.status.ConvertActions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class ProcessingSpec implements Serializable {

	private static final long serialVersionUID = -3239944816364849783L;

	public static final String PROCESSING_SPEC = "processing_spec";

	public final StreamInfos si;

	public final Set<ConvertActions> actions = new HashSet<>();

	/**
	 * Actions are copied into this spec's own set. The allowed-actions check runs only when
	 * assertions are enabled; GLOBAL_PARAMS allows nothing, so any non-empty action list for it
	 * fails the check.
	 */
	public ProcessingSpec(StreamInfos si, Collection<ConvertActions> actions) {
		this.si = si;
		this.actions.addAll(actions);
		assert this.si.cif.allowedActions.containsAll(actions);
	}

	public ProtoBufV2.Proto_ProcessingSpec toProtoObject() {
		List<ProtoBufV2.ConvertActions.e> a = new ArrayList<>();
		for (ConvertActions action : this.actions) {
			a.add(action.toProtoObject());
		}
		return ProtoBufV2.Proto_ProcessingSpec.newBuilder() //
				.setStreaminfos(this.si.toProtoObject()) //
				.addAllActions(a) //
				.build();
	}

	/**
	 * Builds through the base constructor, so the result is a plain ProcessingSpec, never a
	 * Resolved or Explicit.
	 */
	public static ProcessingSpec fromProtoObject(ProtoBufV2.Proto_ProcessingSpec spec) {
		StreamInfos si = StreamInfos.fromProtoObject(spec.getStreaminfos());
		Set<ConvertActions> actions = new HashSet<>();
		for (ProtoBufV2.ConvertActions.e action : spec.getActionsList()) {
			actions.add(ConvertActions.fromProtoObject(action));
		}
		return new ProcessingSpec(si, actions);
	}

	public static class Resolved extends ProcessingSpec {

		private static final long serialVersionUID = 4811275443790682279L;

		/**
		 * Redeclares si with the resolved type, so callers and the JSON writer can use it without
		 * a cast.
		 */
		public final StreamInfos.Resolved si;

		public Resolved(StreamInfos.Resolved si, Collection<ConvertActions> actions) {
			super(si, actions);
			this.si = si;
		}

		public String toJson() {
			return JS0N.specToJson(this);
		}

		public static Resolved fromJson(String json, Logger logger) {
			return JS0N.specFromJson(json, logger);
		}
	}

	public static class Explicit extends ProcessingSpec {

		private static final long serialVersionUID = 4811275443790682279L;

		public final StreamInfos.Explicit si;

		public Explicit(StreamInfos.Explicit si, Collection<ConvertActions> actions) {
			super(si, actions);
			this.si = si;
		}
	}

	public enum ConversionInputFormat {
		FILE(Arrays.asList(ConvertActions.DOCPDF)), //
		CGR(Arrays.asList(ConvertActions.OCTREE, ConvertActions.TWODTHB, ConvertActions.NAVREP,
				ConvertActions.SEND_TO_VISU)), //
		CADFILE(Arrays.asList(ConvertActions.XCAD)), //
		GLOBAL_PARAMS(Collections.emptyList()), //
		ASM(Arrays.asList(ConvertActions.TWODTHB)), //
		DELETE(Arrays.asList(ConvertActions.SEND_TO_VISU)), //
		DRAWING(Arrays.asList(ConvertActions.SEND_TO_VISU)), //
		VPM_POINT_CLOUD(Arrays.asList(ConvertActions.OCTREE_FROM_BBOX));

		public final Set<ConvertActions> allowedActions;

		ConversionInputFormat(List<ConvertActions> allowedActions) {
			this.allowedActions = new HashSet<>(allowedActions);
		}

		public boolean isAsm() {
			return this == ASM;
		}

		/**
		 * CGR, DELETE and VPM_POINT_CLOUD count as implicit inputs; every other format returns
		 * false.
		 */
		public boolean isImplicit() {
			return this == CGR || this == DELETE || this == VPM_POINT_CLOUD;
		}

		public String toVisuType() {
			switch (this) {
			case CGR:
				return "rep3d_cgr";
			case DRAWING:
				return "drawing_udl";
			default:
				return "unknown type !";
			}
		}

		/**
		 * Converts by constant name, so the protobuf enum must declare the same names; valueOf
		 * throws IllegalArgumentException otherwise.
		 */
		public ProtoBufV2.ConversionInputFormat.e toProtoObject() {
			return ProtoBufV2.ConversionInputFormat.e.valueOf(this.name());
		}

		public static ConversionInputFormat fromProtoObject(ProtoBufV2.ConversionInputFormat.e v) {
			return ConversionInputFormat.valueOf(v.name());
		}
	}

}
