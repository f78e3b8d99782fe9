/*
 * Defines the task types a derived-object job carries: a single representation or a thumbnail
 * assembly built from positioned occurrences. Each task exposes a physical id and a processing
 * spec, and reports one status for every action of that spec. Each type converts to and from its
 * protobuf message, so tasks can travel between processes and come back with the same fields.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.tasklist.protogen.ProtoBufV2;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ISourceSender;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface IDerivedObjectTask extends IHasPhysicalid, IStatuseable {

	default boolean isAssembly() { return false; }

	public ProcessingSpec getProcessingSpec();

	@Override
	public default void statusAllJobs(ISourceSender queue, String answerid, ThumbnailRepStatus trStatus, String annot, boolean sendToInsight) {
		IStatuseable.statusJobs(queue, this, trStatus, getProcessingSpec().actions, annot, sendToInsight, answerid);
	}

	public static class Rep implements IDerivedObjectTask, Serializable {
		
		private static final long serialVersionUID = 815327629255706383L;
		public final String physicalid;
		public final ProcessingSpec procSpec;
		
		private String project = "";
		private String vault = "";
		
		/**
		 * Returns null only when both project and vault are empty, which is the case for every Rep
		 * built without them.
		 */
		@Override
		public ProjectVault getProjectVault() { return project.isEmpty() && vault.isEmpty() ? null : new ProjectVault(project, vault); }

		private int nbRetry = 0;
		public int getNbRetry() { return nbRetry; }
		
		public Rep(final String id, final ProcessingSpec p) {
			this.physicalid = id;
			this.procSpec = p;
		}

		/**
		 * Takes vault before project; a null for either keeps the empty default, so
		 * getProjectVault never sees a null field.
		 */
		public Rep(final String id, final ProcessingSpec p, String vault, String project) {
			this.physicalid = id;
			this.procSpec = p;
			if(project != null)
				this.project = project;
			if(vault != null)
				this.vault = vault;
		}
		
		public Rep(final String id, final ProcessingSpec p, int nbRetry) {
			this(id, p);
			this.nbRetry = nbRetry;
		}
		
		@Override
		public String getPhyid() { return physicalid; }

		@Override
		public ProcessingSpec getProcessingSpec() {	return procSpec; }

		/**
		 * Project and vault are always written, even when empty, so a round trip through
		 * fromProtoObject restores them as empty strings.
		 */
		public ProtoBufV2.Proto_Rep toProtoObject() {
			return ProtoBufV2.Proto_Rep.newBuilder().setPhysicalid(physicalid).setSpec(procSpec.toProtoObject()).setNbRetry(nbRetry).setProject(project).setVault(vault).build();
		}

		public static Rep fromProtoObject(ProtoBufV2.Proto_Rep r) {
			Rep res = null;
			// Messages without a retry count rebuild the Rep with a count of 0.
			if(r.hasNbRetry())
				res = new Rep(r.getPhysicalid(), ProcessingSpec.fromProtoObject(r.getSpec()), r.getNbRetry());
			else
				res = new Rep(r.getPhysicalid(), ProcessingSpec.fromProtoObject(r.getSpec()));
			if(r.hasVault())
				res.vault = r.getVault();
			if(r.hasProject())
				res.project = r.getProject();
			return res;
		}

		@Override
		public StreamInfos getStreamInfos() { return procSpec.si; }
	}

	/**
	 * An assembly member: its spec is an implicit CGR stream with no actions, and the matrix gives
	 * its placement within the assembly.
	 */
	public static class ThumbnailOccurrence extends Rep {
		
		private static final long serialVersionUID = -9080472871778579913L;
		
		/** Relative 4x4 row major matrix */
		public final String matrix;

		public ThumbnailOccurrence(String physid, String m) {
			super(physid, new ProcessingSpec(new StreamInfos.Implicit(ProcessingSpec.ConversionInputFormat.CGR), Collections.<ConvertActions>emptySet()));
			matrix = m;
		}

		/**
		 * Only the physical id and matrix are serialized, because the constructor rebuilds the
		 * fixed spec on the way back.
		 */
		public ProtoBufV2.Proto_Occ toProtoOccObject() {
			return ProtoBufV2.Proto_Occ.newBuilder().setPhysicalid(physicalid).setMatrix(matrix).build();
		}

		public static ThumbnailOccurrence fromProtoOccObject(ProtoBufV2.Proto_Occ to) {
			return new ThumbnailOccurrence(to.getPhysicalid(), to.getMatrix());
		}
	}

	/**
	 * The whole assembly is addressed by its root physical id, and its spec is fixed to an
	 * implicit ASM stream with the single TWODTHB action.
	 */
	public static class ThumbnailAssembly implements IDerivedObjectTask, Serializable {
		
		private static final long serialVersionUID = 7135959790655086749L;
		
		public final String rootPhysicalid;
		public final List<ThumbnailOccurrence> occs;
		public final List<Double> bbox;
		public final ProcessingSpec procSpec = new ProcessingSpec(new StreamInfos.Implicit(ProcessingSpec.ConversionInputFormat.ASM), Arrays.asList(ConvertActions.TWODTHB));
		
		private int nbRetry = 0;
		public int getNbRetry() { return nbRetry; }

		@Override
		public boolean isAssembly() { return true; }

		public ThumbnailAssembly(final List<ThumbnailOccurrence> os, final String rootPhysicalid, final List<Double> bbox) {
			occs = os;
			this.bbox = bbox;
			this.rootPhysicalid = rootPhysicalid;
		}

		public ThumbnailAssembly(final List<ThumbnailOccurrence> os, final String rootPhysicalid, final List<Double> bbox, int nbRetry) {
			this(os, rootPhysicalid, bbox);
			this.nbRetry = nbRetry;
		}

		@Override
		public String getPhyid() { return rootPhysicalid; }

		@Override
		public ProcessingSpec getProcessingSpec() {	return procSpec; }

		public ProtoBufV2.Proto_Assembly toProtoObject() {
			List<ProtoBufV2.Proto_Occ> pos = new ArrayList<ProtoBufV2.Proto_Occ>();
			for(ThumbnailOccurrence to : occs) {
				pos.add(to.toProtoOccObject());
			}
			// Occurrences and bounding box are serialized in list order, so fromProtoObject
			// rebuilds them in the same order.
			return ProtoBufV2.Proto_Assembly.newBuilder().setRootphysicalid(rootPhysicalid).addAllOccs(pos).addAllBbox(bbox).setNbRetry(nbRetry).build();
		}

		public static ThumbnailAssembly fromProtoObject(ProtoBufV2.Proto_Assembly r) {
			List<ThumbnailOccurrence> tos = new ArrayList<ThumbnailOccurrence>();
			for(ProtoBufV2.Proto_Occ to: r.getOccsList()) {
				tos.add(ThumbnailOccurrence.fromProtoOccObject(to));
			}
			// A missing retry count means 0, as for Rep.
			if(r.hasNbRetry())
				return new ThumbnailAssembly(tos, r.getRootphysicalid(), r.getBboxList(), r.getNbRetry());
			else
				return new ThumbnailAssembly(tos, r.getRootphysicalid(), r.getBboxList());
		}

		@Override
		public StreamInfos getStreamInfos() { return procSpec.si; }
	}
}
