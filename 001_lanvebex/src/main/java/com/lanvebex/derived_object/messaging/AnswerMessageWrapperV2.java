package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** A cumulative answer message that contains a Map<physicalid, Map<ConvertActions, ThumbnailRepStatus>>
 */
public class AnswerMessageWrapperV2 implements Serializable {
	
	private static final long serialVersionUID = -8639346680119007265L;
	
	/**
	 * The answers map is an immutable empty map, so put, putAllFCSKO finding work, or any write
	 * into answers throws UnsupportedOperationException on this shared instance.
	 */
	public static final AnswerMessageWrapperV2 EMPTY_AMW = new AnswerMessageWrapperV2("EMPTY", Collections.<String, Map<ConvertActions, ThumbnailRepStatus>>emptyMap());
	
    /** This field should be the messageid of the RemoteExecMessage */
    public final String messageid;
    
    /**
     * Keyed by physical id. A phyid equal to RECEIPT_KEY or ID_KEY would clash with those entries
     * once converted to strings.
     */
    public final Map<String, Map<ConvertActions, ThumbnailRepStatus>> answers;
    
    /** Use this binary field to store information*/
    public final Map<String, String> bin = new HashMap<String, String>();

    /** A receipt in the message's field. */
    private String receipt = "";
    /** A static field name for the receipt in the converted status map */
    public static final String RECEIPT_KEY = "RECEIPT_KEY";
    /** A static field name for the id in the converted status map */
    public static final String ID_KEY = "ID_KEY";

    public String getReceipt() {
		return receipt;
	}
	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}
    
    public AnswerMessageWrapperV2(final String rmid,
    		final Map<String, Map<ConvertActions, ThumbnailRepStatus>> ans) {
        messageid = rmid;
        answers = ans;
    }
    
    /** Converts it to a list of string maps: the statuses per physical id, then the binary field */
    public List<Map<String, String>> convertRemoteExecAnswerToStr() {
    	List<Map<String, String>> res = new ArrayList<Map<String, String>>();
    	Map<String, String> resPhys = new HashMap<String, String>();
    	resPhys.put(RECEIPT_KEY, receipt);
    	resPhys.put(ID_KEY, messageid);
    	for(String phyid: answers.keySet()) {
    		StringBuilder sb = new StringBuilder();
    		// Sort the set to make things predictable
    		for(ConvertActions ca: new TreeSet<ConvertActions>(answers.get(phyid).keySet())) {
    			sb.append(ca.toString() + ":" + answers.get(phyid).get(ca).toString());
    			sb.append(',');
    		}
    		// A phyid with no actions writes no entry, so it is absent after parsing back;
    		// checkPresent treats absent and empty the same way.
    		if(sb.length() > 0) {
    			sb.setLength(sb.length()-1);
    			resPhys.put(phyid, sb.toString());
    		}
    	}
    	res.add(resPhys);
    	res.add(bin);
    	return res;
    }
    /**
     * Needs at least two maps in the list. A segment without ':' makes substring throw, and an
     * unknown name makes valueOf throw IllegalArgumentException.
     */
    public static AnswerMessageWrapperV2 convertStrToRemoteExecAnswer(List<Map<String, String>> ldapEntry) {
    	Map<String, String> resPhys = ldapEntry.get(0);
    	AnswerMessageWrapperV2 res = new AnswerMessageWrapperV2(resPhys.get(ID_KEY), new HashMap<String, Map<ConvertActions,ThumbnailRepStatus>>());
    	res.setReceipt(resPhys.get(RECEIPT_KEY));
    	for(String key: resPhys.keySet()) {
    		if(key.equals(RECEIPT_KEY) || key.equals(ID_KEY))
    			continue;
    		Map<ConvertActions, ThumbnailRepStatus> map = new HashMap<ConvertActions, ThumbnailRepStatus>();
    		String repPart = resPhys.get(key);
    		for(String tr: repPart.split(",")) {
    			// Find the first : from left to right to parse
    			int indexOfColon = tr.indexOf(":");
    			map.put(ConvertActions.valueOf(tr.substring(0, indexOfColon)), ThumbnailRepStatus.valueOf(tr.substring(indexOfColon+1)));
    		}
    		res.answers.put(key, map);
    	}
    	res.bin.putAll(ldapEntry.get(1));
    	return res;
    }
    
    /** Return true if one of the statuses is OK */
    public boolean hasAtLeastOneOK() {
    	// Returns false when there are no answers.
    	for(String phyid: answers.keySet()) {
    		for(ConvertActions ca: answers.get(phyid).keySet()) {
    			if(answers.get(phyid).get(ca).isOK())
    				return true;
    		}
    	}
    	return false;
    }
    /** Return true if one of the statuses is OK for actions that are saved to FCS */
    public boolean hasAtLeastOneFCSOK() {
    	for(String phyid: answers.keySet()) {
    		for(ConvertActions ca: answers.get(phyid).keySet()) {
    			if(ca.isSaveToFCS() && answers.get(phyid).get(ca).isOK())
    				return true;
    		}
    	}
    	return false;
    }
    
    /** Return E_KO_ISSUE_IN_OUR_STACK if phyid or the action is not in the answers map */
    public ThumbnailRepStatus getStatusForAction(String phyid, ConvertActions ca) {
    	// Logs a warning through checkPresent when the phyid is missing or has no actions.
    	if(checkPresent(phyid) && answers.get(phyid).containsKey(ca))
    		return answers.get(phyid).get(ca);
    	else
    		return ThumbnailRepStatus.E_KO_ISSUE_IN_OUR_STACK;
    }
    
    /**
     * Treats an empty action map as missing, so callers get the same result before and after a
     * string round trip.
     */
    private boolean checkPresent(String phyid) {
    	if(!answers.containsKey(phyid) || answers.get(phyid).isEmpty()) {
        	MQLClientSide.log.logger.warn("No status for id {} in checkPresent : investigate message {}.", phyid, messageid);
        	return false;
        } else
        	return true;
    }

    /** Check if the occurrence has a normal ok for each actions of this phyid
     *
     * @param phyid The physical id of this occurrence
     * @return True if the occurrence has a normal ok for each actions of this phyid*/
    public boolean okFor(String phyid) {
    	// True only if the phyid has at least one action and every action is OK.
    	if(!checkPresent(phyid))
    		return false;
    	for(ConvertActions ca: answers.get(phyid).keySet()) {
    		if(!answers.get(phyid).get(ca).isOK())
    			return false;
    	}
    	return true;
    }
    /** Check if all the items have a normal ok for each actions
     *
     * @return True if all the items have a normal ok for each actions*/
    public boolean allOK() {
    	// An empty answer map, or any phyid with no actions, counts as not all OK.
    	if(answers.keySet().isEmpty())
    		return false;
    	for(String phyid: answers.keySet()) {
    		if(answers.get(phyid).isEmpty())
    			return false;
    		for(ConvertActions ca: answers.get(phyid).keySet()) {
    			if(!answers.get(phyid).get(ca).isOK())
    				return false;
    		}
    	}
    	return true;
    }
    /** Literal check if the action is KO
     *
     * @param phyid  The physical id of this occurrence
     * @param ca  The conversion action to check
     * @return True if the phyid or the action has no status or the status is not OK, false otherwise*/
    public boolean isKO(String phyid, ConvertActions ca) {
    	if(!checkPresent(phyid))
    		return true;
    	// An action with no status counts as KO.
    	return !(answers.get(phyid).containsKey(ca) && answers.get(phyid).get(ca).isOK());
    }
    
    /**
     * Replaces any earlier action map for this phyid. Empty actions leave an empty map, which
     * checkPresent reports as missing.
     */
    public void put(String phyid, ThumbnailRepStatus tStatus, Iterable<ConvertActions> actions) {
    	Map<ConvertActions, ThumbnailRepStatus> m = new HashMap<ConvertActions, ThumbnailRepStatus>();
    	for(ConvertActions ca: actions)
    		m.put(ca, tStatus);
    	answers.put(phyid, m);
    }
    
    /** Put an E_KO_CHECKIN_FAIL to all the OK ConvertActions saved to FCS */
    public void putAllFCSKO() {
    	// Overwriting the value of an existing key is not a structural change, so the keySet
    	// iteration does not throw ConcurrentModificationException. Statuses that are already KO
    	// are kept.
    	for(String phyid: answers.keySet()) {
    		for(ConvertActions ca: answers.get(phyid).keySet()) {
    			if(!ca.isSaveToFCS())
    				continue;
    			if(answers.get(phyid).get(ca).isOK())
    				answers.get(phyid).put(ca, ThumbnailRepStatus.E_KO_CHECKIN_FAIL);
    		}
    	}
    }
    /** Put an E_KO_PUSH_TO_CB_FAIL to all the OK ConvertActions saved to consobox */
    public void putAllConsoboxKO() {
    	// Like putAllFCSKO, this only changes values of existing keys while iterating.
    	for(String phyid: answers.keySet()) {
    		for(ConvertActions ca: answers.get(phyid).keySet()) {
    			if(!ca.isSaveToConsoBox())
    				continue;
    			if(answers.get(phyid).get(ca).isOK())
    				answers.get(phyid).put(ca, ThumbnailRepStatus.E_KO_PUSH_TO_CB_FAIL);
    		}
    	}
    }
}
