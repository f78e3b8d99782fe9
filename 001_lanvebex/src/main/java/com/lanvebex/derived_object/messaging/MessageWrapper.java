/*
 * Wraps the derived-object tasks of one tenant into a message of either reps or thumbnail
 * assemblies, and converts it to and from protobuf bytes. The constructors validate the content:
 * duplicate tasks and counts above MAX_CGRS_PER_MESSAGE throw checked exceptions. fromProtoBytes
 * turns those exceptions into a null result, while bytes that cannot be parsed throw
 * InvalidProtocolBufferException. Generated ids are a prefix plus the current epoch milliseconds.
 * The retry subclass rebuilds an assemblies message and reruns the same checks.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.messaging.DerivedObjectTaskWithHash.RepWithHash;
import com.lanvebex.derived_object.messaging.DerivedObjectTaskWithHash.ThumbnailAssemblyWithHash;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.Rep;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailAssembly;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailOccurrence;
import com.lanvebex.derived_object.messaging.MessageWrapper.TooManyThingsInMessageException.TooManyCGRsInMessageException;
import com.lanvebex.derived_object.tasklist.protogen.ProtoBufV2;
import com.lanvebex.derived_object.tasklist.protogen.ProtoBufV2.Proto_Assembly;
import com.lanvebex.derived_object.tasklist.protogen.ProtoBufV2.Proto_MessageWrapperForAssemblies;
import com.lanvebex.derived_object.tasklist.protogen.ProtoBufV2.Proto_MessageWrapperForReps;
import com.lanvebex.derived_object.tasklist.protogen.ProtoBufV2.Proto_Rep;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MessageWrapper implements Serializable {
	protected static final Logger logger = LoggerFactory.getLogger(MessageWrapper.class);
	private static final long serialVersionUID = -8579796625295047660L;
	public abstract Iterable<? extends IDerivedObjectTask> getContent();
	public abstract String computeMessageWrapperContent();
	public final String tenant;
	public final String id;
	public final String correlationId;
	public final boolean isAssembly;
	/**
	 * Two wrappers created in the same millisecond with the same prefix get the same id. For
	 * example, prefix MW at millisecond 123456 gives "MW_123456".
	 */
	private static String genId(String prefix) {
		return prefix + "_" + Long.toString(System.currentTimeMillis());
	}
	private MessageWrapper(String id, String tenant, boolean isAssembly, String correlationId) {
		this.id = id;
		this.tenant = tenant;
		this.isAssembly = isAssembly;
		// When no correlation id is given, the message's own id is used, so correlationId is
		// non-null whenever id is.
		this.correlationId = (correlationId != null) ? correlationId : this.id;
	}
		
	public static final class ForReps extends MessageWrapper {
		private static final long serialVersionUID = -2030164323598794310L;
		public final List<Rep> reps = new ArrayList<>();
		public static final String GENERIC_ID_PREFIX = "MW";
		/**
		 * The reps are copied into this.reps before the checks. Both checks throw, so a wrapper
		 * that fails either one is never returned.
		 */
		private ForReps(String id, String correlationId, List<Rep> reps, String tenant) throws TooManyCGRsInMessageException, DuplicateJobInMessageException {
			super(id, tenant, false, correlationId);
			Set<RepWithHash> checked = new HashSet<>();
			this.reps.addAll(reps);
			for(Rep r : reps) {
				// HashSet.add returns false when an equal element is already present, so the
				// second rep that is equal by RepWithHash aborts construction.
				if(!checked.add(new RepWithHash(r))) {
					throw new DuplicateJobInMessageException("Two tasks found with same stream and same physicalid in the message !");
				}
			}
			
			// Here the limit counts reps. With 1001 distinct reps it throws with n = 1001.
			if(this.reps.size() > TooManyCGRsInMessageException.MAX_CGRS_PER_MESSAGE) {
				throw new TooManyCGRsInMessageException("Too many reps in message.", this.reps.size());
			}
		}

		public ForReps(List<Rep> reps, String tenant) throws TooManyCGRsInMessageException, DuplicateJobInMessageException {
			// Always passes a null correlation id, so a locally built rep message uses its
			// generated id as its correlation id.
			this(genId(GENERIC_ID_PREFIX), null, reps, tenant);
		}
		
		@Override
		public Iterable<? extends IDerivedObjectTask> getContent() {
			return reps;
		}
		@Override
		public String computeMessageWrapperContent() {
			return reps.size() + " reps";
		}
		/**
		 * Parses the bytes, converts each proto rep, then runs the same validating constructor as
		 * local construction.
		 */
		public static ForReps fromProtoBytes(byte[] protobytes) throws InvalidProtocolBufferException {
			Proto_MessageWrapperForReps pi = Proto_MessageWrapperForReps.parseFrom(protobytes);
			List<Rep> l = new ArrayList<>();
			for(Proto_Rep rep : pi.getRepsList()) {
				l.add(Rep.fromProtoObject(rep));
			}
			ForReps toReturn = null; 
			try {
				toReturn = new ForReps(pi.getId(), pi.getCorrelationId(), l, pi.getTenant());
			} catch (TooManyCGRsInMessageException | DuplicateJobInMessageException e) {
				// an invalid message yields null
			}
			return toReturn;
		}
		/**
		 * Writes id, correlation id and tenant as stored, so fromProtoBytes reads them back
		 * unchanged. The tenant must be non-null here, because protobuf builder setters throw
		 * NullPointerException on null.
		 */
		public byte[] toProtoBytes() {
			List<ProtoBufV2.Proto_Rep> preps = new ArrayList<>();
			for(Rep rep : reps) {
				preps.add(rep.toProtoObject());
			}
			return ProtoBufV2.Proto_MessageWrapperForReps.newBuilder()
					.setId(this.id)
					.setCorrelationId(correlationId)
					.setTenant(this.tenant)
					.addAllReps(preps)
					.build().toByteArray();
		}
	}
	/**
	 * Each subclass writes its own protobuf message type, so the bytes must be read back with the
	 * matching fromProtoBytes.
	 */
	public abstract byte[] toProtoBytes();

	public static class ForAssemblies extends MessageWrapper {
		private static final long serialVersionUID = -5424881418565096731L;
		public final List<ThumbnailAssembly> assemblies = new ArrayList<>();
		public static final String GENERIC_ID_PREFIX = "ASM_MW";
		/**
		 * The number of distinct occurrence physicalids across all assemblies, not the number of
		 * assemblies or occurrences.
		 */
		public final int nCGRs;
		private ForAssemblies(String id, String correlationId, List<ThumbnailAssembly> assemblies, String tenant) throws TooManyCGRsInMessageException, DuplicateJobInMessageException {
			super(id, tenant, true, correlationId);
			Set<String> checked = new HashSet<>();
			Set<ThumbnailAssemblyWithHash> checkedHash = new HashSet<>();
			// Unlike ForReps, the limit applies to distinct physicalids. For example, two
			// assemblies that share occurrence p1 and add p2 and p3 respectively give nCGRs 3.
			for(ThumbnailAssembly a : assemblies) {
				this.assemblies.add(a);
				checkedHash.add(new ThumbnailAssemblyWithHash(a));
				for(ThumbnailOccurrence occs : a.occs) {
					checked.add(occs.physicalid);
				}
			}
			this.nCGRs = checked.size();
			// This check runs before the duplicate check, so a message that is both too large and
			// duplicated reports the count.
			if(this.nCGRs > TooManyCGRsInMessageException.MAX_CGRS_PER_MESSAGE) {
				throw new TooManyCGRsInMessageException("Too many CGRS in message.", checked.size());
			}
			// Duplicates are found by comparing sizes after the loop. Three assemblies of which
			// two are equal give a set of size 2 against a list of size 3, so it throws.
			if(checkedHash.size() != this.assemblies.size()) {
				throw new DuplicateJobInMessageException("Duplicate assembly found in message !");
			}
		}

		/**
		 * Unlike ForReps, the caller supplies the correlation id, and the id is generated with the
		 * ASM_MW prefix.
		 */
		public ForAssemblies(List<ThumbnailAssembly> assemblies, String tenant, String correlationId) throws TooManyCGRsInMessageException, DuplicateJobInMessageException {
			this(genId(GENERIC_ID_PREFIX), correlationId, assemblies, tenant);
		}
		@Override
		public String computeMessageWrapperContent() {
			return assemblies.size() + " assemblies" + "(" + nCGRs + " cgrs)";
		}
		@Override
		public Iterable<? extends IDerivedObjectTask> getContent() {
			return assemblies;
		}
		public static ForAssemblies fromProtoBytes(byte[] protobytes) throws InvalidProtocolBufferException {
			Proto_MessageWrapperForAssemblies pi = Proto_MessageWrapperForAssemblies.parseFrom(protobytes);
			List<ThumbnailAssembly> l = new ArrayList<>();
			for(Proto_Assembly assembly : pi.getAssembliesList()) {
				l.add(ThumbnailAssembly.fromProtoObject(assembly));
			}
			ForAssemblies toReturn = null;
			try {
				toReturn = new ForAssemblies(pi.getId(), pi.getCorrelationId(), l, pi.getTenant());
			} catch (TooManyCGRsInMessageException | DuplicateJobInMessageException e) {
				// an invalid message yields null
			}
			return toReturn;
		}
		/**
		 * The order of the assemblies is kept in the bytes, and the tenant must be non-null for
		 * the protobuf setter.
		 */
		public byte[] toProtoBytes() {
			List<ProtoBufV2.Proto_Assembly> passemblies = new ArrayList<>();
			for(ThumbnailAssembly assembly : assemblies) {
				passemblies.add(assembly.toProtoObject());
			}
			return ProtoBufV2.Proto_MessageWrapperForAssemblies.newBuilder()
					.setId(this.id)
					.setCorrelationId(correlationId)
					.setTenant(this.tenant)
					.addAllAssemblies(passemblies)
					.build().toByteArray();
		}

	}
	/**
	 * An assemblies message sent again through the retry queue. It keeps the form, the checks and
	 * the protobuf bytes of ForAssemblies.
	 */
	public static final class ForAssembliesRetry extends ForAssemblies {
		private static final long serialVersionUID = 2916436563716405937L;

		/**
		 * Copies the id, correlation id and tenant of the message that was read, so the retry
		 * keeps its identity. The assemblies are added to a new list and checked a second time.
		 */
		private ForAssembliesRetry(ForAssemblies read) throws TooManyCGRsInMessageException, DuplicateJobInMessageException {
			super(read.id, read.correlationId, read.assemblies, read.tenant);
		}

		public ForAssembliesRetry(List<ThumbnailAssembly> assemblies, String tenant, String correlationId) throws TooManyCGRsInMessageException, DuplicateJobInMessageException {
			// Gets a freshly generated ASM_MW id, as ForAssemblies does.
			super(assemblies, tenant, correlationId);
		}

		/**
		 * Unreadable bytes throw IllegalArgumentException, and an invalid message yields null, as
		 * in ForAssemblies.
		 */
		public static ForAssembliesRetry fromProtoBytes(byte[] protobytes) {
			try {
				ForAssemblies read = ForAssemblies.fromProtoBytes(protobytes);
				// A null from ForAssemblies.fromProtoBytes means validation failed, and it is
				// passed on unchanged.
				return read == null ? null : new ForAssembliesRetry(read);
			} catch (InvalidProtocolBufferException e) {
				throw new IllegalArgumentException(e);
			} catch (TooManyCGRsInMessageException | DuplicateJobInMessageException e) {
				// already checked when read
				return null;
			}
		}
	}
	/**
	 * Thrown by the constructors when two tasks of one message are equal by their hash wrapper
	 * type.
	 */
	public static class DuplicateJobInMessageException extends Exception {
		private static final long serialVersionUID = -4516986957592886118L;
		public DuplicateJobInMessageException(String string) {
			super(string);
		}
	}
	/**
	 * Carries the offending count and the limit, so toString can report them, for example "too
	 * many cgrs (1200). Max limit : 1000."
	 */
	public static abstract class TooManyThingsInMessageException extends Exception {
		private static final long serialVersionUID = 8197577250596304552L;
		public final int n;
		public final int limit;
		public final String thingsname;
		
		public TooManyThingsInMessageException(String string, int nCGRS, String tn, int limit) {
			super(string);
			this.n = nCGRS;
			this.thingsname = tn;
			this.limit = limit;
		}

		@Override
		public String toString() {
			return "The message contains too many " + this.thingsname + " (" + this.n + "). Max limit : " + this.limit + ". Message creation aborted.";
		}

		public static class TooManyCGRsInMessageException extends TooManyThingsInMessageException {
			private static final long serialVersionUID = 8069939624804448333L;
			/**
			 * Shared by ForReps and ForAssemblies. It is stored as a short and widened to the int
			 * limit parameter.
			 */
			public static final short MAX_CGRS_PER_MESSAGE = 1000;
			public static final String tn = "cgrs"; 
			public TooManyCGRsInMessageException(String string, int nCGRS) {
				super(string, nCGRS, tn, MAX_CGRS_PER_MESSAGE);
			}
		}
		
		/**
		 * Reports a physicalid count above MAX_PHYIDS_PER_MESSAGE, which toString names
		 * "physicalids".
		 */
		public static class TooManyPhysicalidsInMessageException extends TooManyThingsInMessageException {
			private static final long serialVersionUID = -1986997342125882360L;
			public static final short MAX_PHYIDS_PER_MESSAGE = 1000;
			public static final String tn = "physicalids"; 
			public TooManyPhysicalidsInMessageException(String string, int nPhyids) {
				super(string, nPhyids, tn, MAX_PHYIDS_PER_MESSAGE);
			}
		}
	}
}
