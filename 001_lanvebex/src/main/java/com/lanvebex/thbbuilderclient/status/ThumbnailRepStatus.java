package com.lanvebex.thbbuilderclient.status;

/**
 * Each status carries the retry policy that toProcStatus and toOctreeErrorStatus derive from.
 */
public enum ThumbnailRepStatus {
	XCV_OK(RetryPolicy.DO_NOTHING),
	IN_WORK(RetryPolicy.DO_NOTHING),
	E_KO_FCS_DOWN(RetryPolicy.RETRY_AUTO),
	E_KO_DB_CALL_FAILED(RetryPolicy.RETRY_AUTO),
	E_KO_DB_CONNECTION_FAILED(RetryPolicy.RETRY_AUTO),
	E_KO_UNSUITABLE_STREAMDESC(RetryPolicy.DO_NOTHING),
	E_KO_CHECKOUT_FAIL(RetryPolicy.RETRY_AUTO),
	E_KO_CONVERSION_FAIL(RetryPolicy.RETRY_AUTO),
	E_KO_NO_CONVERTER(RetryPolicy.RETRY_AUTO),
	E_KO_CHECKIN_FAIL(RetryPolicy.RETRY_AUTO),
	E_KO_PUSH_TO_CB_FAIL(RetryPolicy.RETRY_AUTO),
	E_XCV_NOT_PROCESSED(RetryPolicy.LOG_AND_INVESTIGATE),
	E_XCV_CANNOT_READ_CGR(RetryPolicy.LOG_AND_INVESTIGATE),
	E_XCV_NO_TRIANGLES(RetryPolicy.DO_NOTHING),
	E_XCV_TOO_BIG_BBOX(RetryPolicy.LOG_AND_REPORT_TO_CLIENT),
	E_XCV_UNSPECIFIED_ERROR(RetryPolicy.LOG_AND_INVESTIGATE),
	E_XCV_NULL_DERIVED_OBJECT(RetryPolicy.DO_NOTHING),
	E_XCV_NO_STATUS(RetryPolicy.LOG_AND_INVESTIGATE),
	E_XCV_INVALID_CGR(RetryPolicy.DO_NOTHING), //Like no triangles
	E_KO_ISSUE_IN_OUR_STACK(RetryPolicy.LOG_AND_INVESTIGATE),
	E_KO_PHYID_NOT_IN_DB(RetryPolicy.LOG_AND_INVESTIGATE),
	E_KO_ASSEMBLY_TOO_BIG(RetryPolicy.DO_NOTHING),
	E_KO_SEND_TO_VISU_FAIL(RetryPolicy.RETRY_AUTO),
	E_TENANT_NOT_IN_DB(RetryPolicy.LOG_AND_INVESTIGATE),
	E_KO_CGR_TOO_BIG(RetryPolicy.DO_NOTHING),
	E_TIMEOUT(RetryPolicy.RETRY_AUTO),
	E_KO_SEND_TO_SEMX_FAIL(RetryPolicy.RETRY_AUTO),
	;
	
	public final RetryPolicy retryPolicy;
	
	ThumbnailRepStatus(RetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
	}
	
	public final boolean isOK() {
		return this == XCV_OK;
	}
	
	public static enum RetryPolicy {DO_NOTHING, RETRY_AUTO, LOG_AND_INVESTIGATE, LOG_AND_REPORT_TO_CLIENT}

	public static enum ProcStatus { 
		OK,         //Derived object was made
		TO_RETRY,   //should be retried in case they are connection issues, only recycled files ==> auto retry
		NO_RETRY,   //should not be retried as retry would entail the same failure (corrupted files etc ...)
		IN_WORK     //currently being processed by the builder
	};
	
	/**
	 * OK and IN_WORK are tested first because their DO_NOTHING policy would otherwise map them to
	 * NO_RETRY.
	 */
	public ProcStatus toProcStatus() {
		if (this.isOK()) {
			return ProcStatus.OK;
		}
		if(this == IN_WORK) {
			return ProcStatus.IN_WORK;
		}
		// Only RETRY_AUTO yields TO_RETRY; the other three policies all yield NO_RETRY.
		switch(this.retryPolicy) {
		case DO_NOTHING:
			return ProcStatus.NO_RETRY;
		case LOG_AND_INVESTIGATE:
			return ProcStatus.NO_RETRY;
		case LOG_AND_REPORT_TO_CLIENT:
			return ProcStatus.NO_RETRY;
		case RETRY_AUTO:
			return ProcStatus.TO_RETRY;
		}
		//Should not happen
		return ProcStatus.NO_RETRY;
	}
	
	/**
	 * 
	 * @return -1 if the status is OK, or would entail a full file check upon rematch
	 *         the appropriate error code for octree api otherwise
	 */
	public int toOctreeErrorStatus() { 
		// Explicit cases win over the policy fallback. E_KO_CGR_TOO_BIG gives 4, any other
		// RETRY_AUTO status such as E_TIMEOUT gives 3, and XCV_OK, IN_WORK or E_XCV_NOT_PROCESSED
		// give -1.
		switch(this) {
			case E_XCV_NO_TRIANGLES:      return 0;
			case E_XCV_CANNOT_READ_CGR:   
			case E_XCV_INVALID_CGR:       return 1;
			case E_XCV_TOO_BIG_BBOX:      return 2;
			case E_KO_CGR_TOO_BIG:        return 4;
			default:                      
				if(this.retryPolicy == RetryPolicy.RETRY_AUTO) {
					return 3;
				}
				return -1;
		}
	}
	
	
}
