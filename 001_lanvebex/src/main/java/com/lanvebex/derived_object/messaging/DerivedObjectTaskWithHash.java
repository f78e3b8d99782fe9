/*
 * Wraps task objects in subclasses that define equality and hashing by identity fields only, so
 * duplicate tasks collapse when placed in hash-based sets or maps. Each wrapper is built by
 * copying a plain task through its constructor, and the copy's equals and hashCode ignore the
 * remaining state.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.ProcessingSpec;

import java.util.Collections;

public class DerivedObjectTaskWithHash {
	
    /**
     * Two wrapped assemblies are equal when their root physical ids match, whatever their
     * occurrences.
     */
    public static class ThumbnailAssemblyWithHash extends IDerivedObjectTask.ThumbnailAssembly {
    	
    	private static final long serialVersionUID = -222376864041632329L;

		/**
		 * The copy keeps the occurrences and root id, but the bounding box becomes an empty list
		 * and the retry count stays at its default of 0.
		 */
		public ThumbnailAssemblyWithHash(IDerivedObjectTask.ThumbnailAssembly ta) {
    		super(ta.occs, ta.rootPhysicalid, Collections.<Double>emptyList());
    	}

    	@Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // With prime 31 and a start of 1, a root id hashing to h gives 31 + h, and a null root
            // id gives 31.
            result = prime * result + ((rootPhysicalid == null) ? 0 : rootPhysicalid.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Comparing exact classes keeps a wrapper from ever equalling a plain
            // ThumbnailAssembly, so equality stays symmetric.
            if (getClass() != obj.getClass())
                return false;
            ThumbnailAssemblyWithHash other = (ThumbnailAssemblyWithHash) obj;
            if (rootPhysicalid == null) {
                if (other.rootPhysicalid != null)
                    return false;
            } else if (!rootPhysicalid.equals(other.rootPhysicalid))
                return false;
            return true;
        }
    }
    public static class RepWithHash extends IDerivedObjectTask.Rep {
    	
    	private static final long serialVersionUID = -222376864041632329L;

		/**
		 * Only the id and processing spec are carried over, so project, vault and retry count fall
		 * back to their defaults.
		 */
		public RepWithHash(IDerivedObjectTask.Rep r) {
    		super(r.physicalid, r.procSpec);
    	}

    	/**
    	 * Specs count as equal when their stream-info keys are equal; their actions are not
    	 * compared.
    	 */
    	private static boolean procSpecEquals(ProcessingSpec lProcSpec, ProcessingSpec rProcSpec) {
    		return lProcSpec.si.getKey().equals(rProcSpec.si.getKey());
    	}
    	
    	private int procSpecHashCode(ProcessingSpec procSpec) {
    		final int prime = 31;
    		int result = 1;
    		result = prime * result + ((procSpec.si.getKey() == null) ? 0 : procSpec.si.getKey().hashCode());
    		return result;
    	}

    	@Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the same stream key that procSpecEquals compares, so equal reps always hash
            // alike.
            result = prime * result + ((procSpec == null) ? 0 : procSpecHashCode(procSpec));
            result = prime * result + ((physicalid == null) ? 0 : physicalid.hashCode());
            return result;
	    }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RepWithHash other = (RepWithHash) obj;
            if (procSpec == null) {
                if (other.procSpec != null)
                    return false;
            } else if (!procSpecEquals(procSpec, other.procSpec))
                return false;
            if (physicalid == null) {
                if (other.physicalid != null)
                    return false;
            } else if (!physicalid.equals(other.physicalid))
                return false;
            return true;
        }
    }
}
