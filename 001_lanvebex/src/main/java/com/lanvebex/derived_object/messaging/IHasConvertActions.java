/*
 * Describes tasks that already have resolved streams and FCS parameters, and reports their
 * statuses back through a source sender. Single representations and assemblies both expose their
 * actions, message and correlation ids, and a derived-object id that is set after creation. Status
 * can be sent for every action or only for actions whose output is saved to FCS, one task at a
 * time or for a group. A comparator orders tasks by correlation id.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.FCSParamsV2;
import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.StreamVersion;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ISourceSender;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface IHasConvertActions extends IHasPhysicalid, IStatuseable {

	public Set<ConvertActions> getConvertActions();
	public FCSParamsV2 getFCSParams();
	
	@Override
	public StreamInfos.Resolved getStreamInfos();

	public String getPLMDerivedObjPhysicalid();
	public void setPLMDerivedObjPhysicalid(String newPhyid);
	public void setProjectVault(ProjectVault pv);

	public String getMessageId();
	public String getCorrelationId();

	/**
	 * Reads the version from the resolved stream infos, so the stream infos must be set before
	 * this is called.
	 */
	public default StreamVersion getVersion() { return getStreamInfos().version;}
	
	@Override
	public default void statusAllJobs(ISourceSender dtq, String answerid, ThumbnailRepStatus trStatus, String annot, boolean sendToInsight) {
		Set<ConvertActions> todos = getConvertActions(); 
		// Nothing is sent when the task has no actions, so an empty action set produces no status
		// message.
		if(todos.isEmpty()) return;
		IStatuseable.statusJobs(dtq, this, trStatus, todos, annot, sendToInsight, answerid);
	}

	/**
	 * Same as statusAllJobs, but limited to getUploadActions, so actions that are not saved to FCS
	 * get no status.
	 */
	public default void statusUploadJobs(ISourceSender dtq, String answerid, ThumbnailRepStatus trStatus, String annot, boolean sendToInsight) {
		Set<ConvertActions> todos = getUploadActions(); 
		if(todos.isEmpty()) return;
		IStatuseable.statusJobs(dtq, this, trStatus, todos, annot, sendToInsight, answerid);
	}

	/**
	 * Sends upload statuses task by task with the same answer id, status and annotation; an empty
	 * iterable sends nothing.
	 */
	public static void statusUploadJobsGrouped(ISourceSender dtq, Iterable<? extends IHasConvertActions> iCAS, String answerid, ThumbnailRepStatus trStatus, String annot, boolean sendToInsight) {
		for(IHasConvertActions iCA: iCAS) {
			iCA.statusUploadJobs(dtq, answerid, trStatus, annot, sendToInsight);
		}
	}

	public static class Comparator implements java.util.Comparator<IHasConvertActions> {
		public static final Comparator instance = new Comparator();
		@Override
		public int compare(IHasConvertActions lhs, IHasConvertActions rhs) {
			// Orders tasks by correlation id, for example "A1/k" (rep A1 with stream key k) sorts
			// before "B2", a root id used by an assembly.
			return lhs.getCorrelationId().compareTo(rhs.getCorrelationId());
		}
	}
	/** List of actions whose results are saved to FCS. */
	public default Set<ConvertActions> getUploadActions() {
		Set<ConvertActions> todos = new HashSet<ConvertActions>();
		for(ConvertActions ca: getFCSParams().spec.actions) {
			if(ca.isSaveToFCS())
				todos.add(ca);
		}
		return todos;
	}
	
	public static class CompleteRep implements Serializable, IHasConvertActions {

		private static final long serialVersionUID = 1653773423616436536L;
		
		public final String physicalid;

		@Override
		public int getNbRetry() { return nbRetry; }
		@Override
		public String getPhyid() { return physicalid; }
		public final FCSParamsV2 fcsparams;
		
		@Override
		public Set<ConvertActions> getConvertActions() { return fcsparams.spec.actions; }

		@Override
		public FCSParamsV2 getFCSParams() {	return fcsparams; }
		
		public final String messageid;
		@Override
		public String getMessageId() { return messageid; }

		private String derivedObjPhyid = null;
		public String getPLMDerivedObjPhysicalid() { return this.derivedObjPhyid; }
		public void setPLMDerivedObjPhysicalid(String newPhyid) {this.derivedObjPhyid = newPhyid;}

		private ProjectVault pv = null;
		@Override
		public ProjectVault getProjectVault() { return this.pv; }
		public void setProjectVault(ProjectVault pv) { this.pv = pv; }

		/**
		 * Joins the physical id and the stream-info key, so two reps of the same object on
		 * different streams get distinct ids.
		 */
		@Override
		public String getCorrelationId() { return physicalid + "/" + fcsparams.spec.si.getKey(); }

		public final StreamInfos.Resolved si;
		public StreamInfos.Resolved getStreamInfos() { return si; }
		
		public final int nbRetry;
		public final boolean isTarRep;
		
		public CompleteRep(String physicalid, String messageid, FCSParamsV2 fcsParams, StreamInfos.Resolved si, int nbRetry, boolean isTarRep) {
			this.physicalid = physicalid;
			this.fcsparams = fcsParams;
			this.messageid = messageid;
			this.si = si;
			this.nbRetry = nbRetry;
			this.isTarRep = isTarRep;
		}

		/**
		 * Only the FCS parameters are narrowed to the given actions; id, message id, stream infos,
		 * retry count and tar flag are copied unchanged.
		 */
		public CompleteRep split(List<ConvertActions> acts) {
			return new CompleteRep(physicalid, messageid, fcsparams.split(acts), si, nbRetry, isTarRep);
		}

		/**
		 * Tar reps always report "explode_tarcgr"; other reps use the visu type of their stream's
		 * input format.
		 */
		public String toVisuType() {
			if(isTarRep) return "explode_tarcgr";
			else return getStreamInfos().cif.toVisuType();
		}
	}

	public static class CompleteOcc extends CompleteRep {

		private static final long serialVersionUID = -1575727546864731280L;
		
        /** Relative 4x4 row major matrix */
        public final String matrix;
		
		public final long streamSize;
		
		/**
		 * Combines an occurrence's id, matrix and actions with explicit stream infos as CGR
		 * parameters; the retry count is 0, it is never a tar rep, and the size comes from the
		 * resolved stream.
		 */
		public CompleteOcc(StreamInfos.Explicit pi, IDerivedObjectTask.ThumbnailOccurrence to, String messageid, StreamInfos.Resolved res) {
			super(to.physicalid, messageid,
				new FCSParamsV2.ForCGRs(
					new ProcessingSpec.Explicit(pi, to.procSpec.actions)
				),
				res, 0, false);
			this.matrix = to.matrix;
			this.streamSize = res.streamSizeInBytes;
		}

		/**
		 * Only the physical id is hashed, matching equals, so occurrences with the same id but
		 * different matrices count as duplicates in a set.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((physicalid == null) ? 0 : physicalid.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The exact class check keeps a CompleteOcc from ever equalling a plain CompleteRep
			// with the same id.
			if (getClass() != obj.getClass())
				return false;
			CompleteOcc other = (CompleteOcc) obj;
			if (physicalid == null) {
				if (other.physicalid != null)
					return false;
			} else if (!physicalid.equals(other.physicalid))
				return false;
			return true;
		}
	}

	/**
	 * The assembly's stream infos and FCS parameters apply to the whole assembly, and each
	 * occurrence keeps its own resolved stream and matrix in occs.
	 */
	public static class CompleteAssembly implements Serializable, IHasConvertActions {
		private static final long serialVersionUID = -3393238214069526671L;
		public final List<CompleteOcc> occs;
		public final String messageid;
		public final FCSParamsV2 fcsparams;
		public final String rootphyid;

		@Override
		public int getNbRetry() { return nbRetry; }
		@Override
		public String getPhyid() { return rootphyid; }
		@Override
		public String getMessageId() { return messageid; }
		@Override
		public Set<ConvertActions> getConvertActions() { return fcsparams.spec.actions; }

		@Override
		public FCSParamsV2 getFCSParams() {	return fcsparams; }

		private String derivedObjPhyid = null;
		@Override
		public String getPLMDerivedObjPhysicalid() { return this.derivedObjPhyid; }
		@Override
		public void setPLMDerivedObjPhysicalid(String newPhyid) {this.derivedObjPhyid = newPhyid;}

		private ProjectVault pv = null;
		@Override
		public ProjectVault getProjectVault() { return this.pv; }
		@Override
		public void setProjectVault(ProjectVault pv) { this.pv = pv; }

		/**
		 * Uses the root id alone, unlike CompleteRep, which adds a stream key.
		 */
		@Override public String getCorrelationId() { return rootphyid; }

		public final StreamInfos.Resolved si;
		@Override
		public StreamInfos.Resolved getStreamInfos() { return si; }

		public final int nbRetry;
		
		public CompleteAssembly(FCSParamsV2 fps, List<CompleteOcc> occs, String mi, String rphyid, StreamInfos.Resolved si, int nbRetry) {
			this.rootphyid = rphyid;
			this.occs = occs;
			messageid = mi;
			this.fcsparams = fps;
			this.si = si;
			this.nbRetry = nbRetry;
		}
	}
}
