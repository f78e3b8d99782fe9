package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.tasklist.protogen.ProtoBuf;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnswerMessageWrapper implements Serializable{
	private static final long serialVersionUID = -8639346680119007265L;

	/**
	 * Backed by an immutable map, so put or the putAll…KO methods throw
	 * UnsupportedOperationException on it. allOK returns false for it.
	 */
	public static final AnswerMessageWrapper EMPTY_AMW = new AnswerMessageWrapper("EMPTY", Collections.emptyMap());
	
	public final String messageid;
	public final Map<String, Map<ConvertActions, ThumbnailRepStatus>> answers;

	/**
	 * Stores the caller's map without copying. Later put and putAll…KO calls change it, so it must
	 * be mutable.
	 */
	public AnswerMessageWrapper(final String messageid, final Map<String, Map<ConvertActions, ThumbnailRepStatus>> answers) {
		this.messageid = messageid;
		this.answers = answers;
	}
	
	public boolean hasAtLeastOneOK(){
		for(final String correlationid : answers.keySet()){
			for(final ConvertActions action : answers.get(correlationid).keySet()){
				if(answers.get(correlationid).get(action).isOK()){
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean hasAtLeastOneFCSOK(){
		for(final String correlationid : answers.keySet()){
			for(final ConvertActions action : answers.get(correlationid).keySet()){
				if(action.isSaveToFCS() 
						&& 
					answers.get(correlationid).get(action).isOK()){
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * A missing or empty status counts as not OK. msgid is used only in the log line.
	 */
	public boolean okFor(final String CID, final String msgid){
		if(!this.answers.containsKey(CID) || this.answers.get(CID).isEmpty()){
			MQLClientSide.log.logger.warn("No status for id {} in okFor : investigate message {}.", CID, msgid);
			return false;
		}
		
		for(final ConvertActions i : this.answers.get(CID).keySet()){
			if(!this.answers.get(CID).get(i).isOK()){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Unlike hasAtLeastOneOK, this returns false when there are no correlation ids or any of them
	 * has an empty action map.
	 */
	public boolean allOK(){
		if(this.answers.keySet().isEmpty()){
			return false;
		}
		
		for(final String j : answers.keySet()){
			if(this.answers.get(j).isEmpty()){
				return false;
			}
			
			for(final ConvertActions i : this.answers.get(j).keySet()){
				if(!this.answers.get(j).get(i).isOK()){
					return false;
				}
			}
		}
		
		return true;
	}
	
	//"is KO"!="!is OK" because EMPTY map
	public boolean isKO(final String CID, final ConvertActions act){
		if(!this.answers.containsKey(CID) || this.answers.get(CID).isEmpty()){
			MQLClientSide.log.logger.warn("No status for id {} in isKO : investigate message {}.", CID, messageid);
			return false;
		}
		
		// If CID has statuses but none for act, that action is not KO either.
		final ThumbnailRepStatus status = this.answers.get(CID).get(act);
		return status != null && !status.isOK();
	}
	
	public enum ThumbnailRepStatus{
		XCV_OK(RetryPolicy.DO_NOTHING), //ALL IS GOOD
		IN_WORK(RetryPolicy.DO_NOTHING), //not an error (even if it is not a actual success)
		E_KO_FCS_DOWN(RetryPolicy.RETRY_AUTO), //FCS ko
		E_KO_DB_CALL_FAILED(RetryPolicy.RETRY_AUTO), //any of the DBPOOL SQL queries failed
		E_KO_DB_CONNECTION_FAILED(RetryPolicy.RETRY_AUTO),
		E_KO_UNSUITABLE_STREAMDESC(RetryPolicy.DO_NOTHING), //this stream descriptor was unsuitable for conversion
		E_KO_CHECKOUT_FAIL(RetryPolicy.RETRY_AUTO), //checkout from db failed
		E_KO_CONVERSION_FAIL(RetryPolicy.RETRY_AUTO), //retry later
		E_KO_NO_CONVERTER(RetryPolicy.RETRY_AUTO), //no converter for this extension
		E_KO_CHECKIN_FAIL(RetryPolicy.RETRY_AUTO), //back to FCS unavailable
		E_KO_PUSH_TO_CB_FAIL(RetryPolicy.RETRY_AUTO), //problem with push to consobox
		E_XCV_NOT_PROCESSED(RetryPolicy.LOG_AND_INVESTIGATE), // XCV was not used
		E_XCV_CANNOT_READ_CGR(RetryPolicy.LOG_AND_INVESTIGATE), // XCV could not parse properly the CGR file
		E_XCV_NO_TRIANGLES(RetryPolicy.DO_NOTHING), // Given CGR file has no triangles
		E_XCV_TOO_BIG_BBOX(RetryPolicy.LOG_AND_REPORT_TO_CLIENT), // too big bounding box
		E_XCV_UNSPECIFIED_ERROR(RetryPolicy.LOG_AND_INVESTIGATE), // unspecified XCV error
		E_XCV_NULL_DERIVED_OBJECT(RetryPolicy.DO_NOTHING), // XCV could not allocate a CDerivedObject
		E_XCV_NO_STATUS(RetryPolicy.LOG_AND_INVESTIGATE), //Could not extract the status
		E_XCV_INVALID_CGR(RetryPolicy.DO_NOTHING), //"CGR invalid" is very different than "Error in XCV"
		E_KO_ISSUE_IN_OUR_STACK(RetryPolicy.LOG_AND_INVESTIGATE),
		//this physical ID is not in the CB while it should have been pushed
		E_KO_PHYID_NOT_IN_DB(RetryPolicy.LOG_AND_INVESTIGATE),
		//Assembly too big to be converted
		E_KO_ASSEMBLY_TOO_BIG(RetryPolicy.DO_NOTHING);
		
		public final RetryPolicy retryPolicy;
		
		ThumbnailRepStatus(final RetryPolicy retrypolicy){
			this.retryPolicy = retrypolicy;
		}
		
		/**
		 * Only XCV_OK counts. IN_WORK and the DO_NOTHING failures are still not OK.
		 */
		public final boolean isOK(){
			return this == XCV_OK;
		}
		
		public enum RetryPolicy{
			DO_NOTHING, RETRY_AUTO, LOG_AND_INVESTIGATE, LOG_AND_REPORT_TO_CLIENT;
		}
	}
	
	public enum ConvertActions{
		
		TWODTHB("6", SaveLocation.FCS, true), 
		NAVREP("4", SaveLocation.FCS, true),
		OCTREE("5", SaveLocation.CONSOBOX, true),
		DOCPDF("7", SaveLocation.CONSOBOX, false),
		XCAD("9", SaveLocation.CONSOBOX, false);

		public final String format;
		public final SaveLocation loc;
		public final boolean hasWMSMechanism;
		
		private ConvertActions(final String format, final SaveLocation loc,
				final boolean hasWMSMechanism){
			this.format = format;
			this.loc = loc;
			this.hasWMSMechanism = hasWMSMechanism;
		}
		
		/**
		 * BOTH counts for both locations, so one action can be downgraded by both putAllFCSKO and
		 * putAllConsoboxKO.
		 */
		public boolean isSaveToFCS(){
			return loc == SaveLocation.FCS || loc == SaveLocation.BOTH;
		}
		
		public boolean isSaveToConsoBox(){
			return loc == SaveLocation.CONSOBOX || loc == SaveLocation.BOTH;
		}
		
		/**
		 * Always false for every action.
		 */
		public boolean hasFallBackIfNoLocalConverter(){
			return false;
		}
		
		public enum SaveLocation{
			FCS, CONSOBOX, BOTH
		}
		
		/**
		 * Constant names must match the proto enum, or valueOf throws IllegalArgumentException.
		 */
		public ProtoBuf.ConvertActions.e toProtoObject() {
			return ProtoBuf.ConvertActions.e.valueOf(this.name());
		}
		public static ConvertActions fromProtoObject(final ProtoBuf.ConvertActions.e actarr) {
			return ConvertActions.valueOf(actarr.name());
		}
	}
	
	//PUT ALL "FCS OK" TO "FCS KO"
	public void putAllFCSKO(){
		// Only the values of existing keys are replaced. In a HashMap that is not a structural
		// change, so iterating keySet while doing so does not throw
		// ConcurrentModificationException.
		for(final String i : answers.keySet()){
			for(final ConvertActions act : answers.get(i).keySet()){
				if(act.isSaveToFCS()
						&&
					answers.get(i).get(act).isOK()){
					answers.get(i).put(act, ThumbnailRepStatus.E_KO_CHECKIN_FAIL);
				}
			}
		}
	}
	
	public void putAllConsoboxKO(){
		for(final String i : answers.keySet()){
			for(final ConvertActions act : answers.get(i).keySet()){
				if(act.isSaveToConsoBox()
						&&
					answers.get(i).get(act).isOK()){
					answers.get(i).put(act, ThumbnailRepStatus.E_KO_PUSH_TO_CB_FAIL);
				}
			}
		}
	}
	
	/**
	 * Replaces any earlier statuses for CID. An empty actions sequence stores an empty map, which
	 * okFor and isKO treat as no status.
	 */
	public void put(final String CID, final ThumbnailRepStatus status, final Iterable<ConvertActions> actions){
		final Map<ConvertActions, ThumbnailRepStatus> map = new HashMap<>();
		
		for(final ConvertActions i : actions){
			map.put(i, status);
		}
		
		this.answers.put(CID, map);
	}
	
	/**
	 * Builds the same map as put but returns it instead of storing it.
	 */
	public static Map<ConvertActions, ThumbnailRepStatus> getAndFillStatusMapForActions(
			final ThumbnailRepStatus status, final Iterable<ConvertActions> actions){
		final Map<ConvertActions, ThumbnailRepStatus> map = new HashMap<>();
		
		for(final ConvertActions i : actions){
			map.put(i, status);
		}
		
		return map;
	}
}
