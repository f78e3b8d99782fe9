package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IStatusListReadFromDisk {
	/**
	 * A filter returns true to keep an entry and false to drop it.
	 */
	public static abstract class ReadFilter {
		public abstract boolean filter(StatusListOnDisk.StatusListLowLevelEntry entry);

		public static class NotOK extends ReadFilter {
			@Override
			public boolean filter(StatusListOnDisk.StatusListLowLevelEntry entry) {
				// Keeps IN_WORK and every error status; only XCV_OK entries are dropped.
				return !entry.status.isOK();
			}
		}

		public static class ByStatus extends ReadFilter {
			public final ThumbnailRepStatus status;

			public ByStatus(ThumbnailRepStatus status) {
				this.status = status;
			}

			@Override
			public boolean filter(StatusListOnDisk.StatusListLowLevelEntry entry) {
				// Enum identity match, so exactly one status is kept.
				return this.status == entry.status;
			}
		}

		public static class ByPhyid extends ReadFilter {
			public final String phyid;

			public ByPhyid(String phyid) {
				this.phyid = phyid;
			}

			@Override
			public boolean filter(StatusListOnDisk.StatusListLowLevelEntry entry) {
				// The filter's phyid is dereferenced, so a null phyid throws on the first entry
				// tested.
				return this.phyid.equals(entry.phyid);
			}
		}
		
		
		public static class HashtagNoFilter extends ReadFilter {

			@Override
			public boolean filter(StatusListOnDisk.StatusListLowLevelEntry entry) {
				// Keeps every entry, for reading a whole list unfiltered.
				return true;
			}
			
		}

	}

	public Set<String> getKnownTenants();
	
	
	/** Gets status for an (action, format) couple for the specified tenant, and dumps the result to an accumulator
	 * 
	 * @param resultAccumulator Where the result are dumped while being read from disk (to spare mem)
	 * @param conversionInputFormat
	 * @param conversionAction
	 * @param tenantId
	 * @param asmThb
	 * @throws StatusListException
	 */
	public void getObjsForFormatActionTenant(ResultAccumulator resultAccumulator, ProcessingSpec.ConversionInputFormat conversionInputFormat,ConvertActions conversionAction, IStatusListReadFromDisk.ReadFilter readFilter, String tenantId, boolean asmThb) throws StatusListException;
	/** Same as {@link #getObjsForFormatActionTenant} but piles the result in memory
	 */
	public Collection<StatusListOnDisk.StatusListLowLevelEntry> getObjsForFormatActionTenant(ProcessingSpec.ConversionInputFormat conversionInputFormat, ConvertActions conversionAction, IStatusListReadFromDisk.ReadFilter readFilter, String tenantId, boolean asmThb) throws StatusListException;
	
	/**Gets derived objects for a given FORMAT, ACTION
	 * 
	 * @param conversionInputFormat
	 * @param conversionAction
	 * @param readFilter
	 * @param asmThb
	 * @return A map[tenantId] ---> [a list of {@link StatusListOnDisk.StatusListLowLevelEntry}]
	 * @throws StatusListException
	 */
	public Map<String, Collection<StatusListOnDisk.StatusListLowLevelEntry>> getObjsForFormatActionAllTenants(ProcessingSpec.ConversionInputFormat conversionInputFormat,ConvertActions conversionAction, IStatusListReadFromDisk.ReadFilter readFilter, boolean asmThb) throws StatusListException ;
	
	/** Generates a synthesis of the (phyid -> last status) map  for each tenant for the given format
	 * @param conversionInputFormat
	 * @param readFilter
	 * @return tenantId -> action -> status -> count
	 * @throws StatusListException
	 */
	public Map<String, Map<ConvertActions, Map<ThumbnailRepStatus, Integer>>> getRepSynthesis(ProcessingSpec.ConversionInputFormat conversionInputFormat, ReadFilter readFilter) throws StatusListException;
	
}
