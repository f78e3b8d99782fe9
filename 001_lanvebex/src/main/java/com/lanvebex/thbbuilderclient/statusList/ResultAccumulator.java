/*
 * Sinks that receive status-list entries as they are read, so a reader can keep a set of phyids,
 * the latest entry per phyid, a count per status, or just print them. The keys given to contains
 * and remove are phyids. computeNTSS tells the reader whether this accumulator wants same-status
 * counts; Full returns true, and Synthesis overrides it back to false.
 */
package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class ResultAccumulator {
	
	public abstract void accumulate(StatusListOnDisk.StatusListLowLevelEntry entry);
	public abstract void remove(String key);
	public abstract boolean contains(String key);
	public abstract boolean computeNTSS();
	

	public static class CountOnly extends ResultAccumulator {
		private Set<String> set = new HashSet<>();

		/**
		 * Counts distinct phyids, since repeated entries for one phyid land in the same set slot.
		 */
		public int count() {
			return set.size();
		}

		public boolean contains(String key) {
			return this.set.contains(key);
		}

		public void accumulate(StatusListOnDisk.StatusListLowLevelEntry entry) {
			this.set.add(entry.phyid);
		}

		public void remove(String key) {
			this.set.remove(key);
		}
		
		public boolean computeNTSS() {
			return false;
		}
	}

	/**
	 * Same as full but also computes synthesis of the status when synthesis() is called
	 *
	 */
	public static class Synthesis extends Full {
		private Map<ThumbnailRepStatus,Integer> ret = new HashMap<>();
		
		/**
		 * Adds one per stored entry's status on top of the counts gathered by accumulate; for
		 * example, ret {E_TIMEOUT:2} with stored entries E_TIMEOUT and XCV_OK gives {E_TIMEOUT:3,
		 * XCV_OK:1}.
		 */
		public Map<ThumbnailRepStatus, Integer> synthesis() {
			// Counted into a copy, so a second call gives the same totals.
			Map<ThumbnailRepStatus,Integer> total = new HashMap<>(ret);
			for (StatusListOnDisk.StatusListLowLevelEntry entry: this.map.values()) {
				if (!total.containsKey(entry.status)) total.put(entry.status, 0);
				total.put(entry.status, total.get(entry.status) + 1 );
				
			}
			return total;
		}
		
		public boolean computeNTSS() {
			return false;
		}
		
		/**
		 * Entries are never stored here; an entry's status is counted only when its phyid is
		 * absent from the map filled by copyMapOfStatusListLowLevelEntry, so each entry for a new
		 * phyid adds one.
		 */
		public void accumulate(StatusListOnDisk.StatusListLowLevelEntry entry) {
			if (!this.map.containsKey(entry.phyid)) {
				if (!ret.containsKey(entry.status)) ret.put(entry.status, 0);
				ret.put(entry.status, ret.get(entry.status) + 1);
			}
		}

		public void copyMapOfStatusListLowLevelEntry(Map<String, StatusListOnDisk.StatusListLowLevelEntry> m) {
			this.map.putAll(m);		
		}

	}

	/**
	 * Gets the last entry for each phyid
	 */
	public static class Full extends ResultAccumulator {
		protected Map<String, StatusListOnDisk.StatusListLowLevelEntry> map = new HashMap<>();

		public Collection<StatusListOnDisk.StatusListLowLevelEntry> values(IStatusListReadFromDisk.ReadFilter readFilter) {
			return this.map.values().stream().filter(entry -> readFilter.filter(entry)).collect(Collectors.toList());
		}
		
		public StatusListOnDisk.StatusListLowLevelEntry get(String key) {
			return this.map.get(key);
		}

		public boolean contains(String key) {
			return this.map.containsKey(key);
		}

		/**
		 * A later entry for the same phyid replaces the earlier one, so the map ends with the last
		 * entry read for each phyid.
		 */
		public void accumulate(StatusListOnDisk.StatusListLowLevelEntry entry) {
			this.map.put(entry.phyid, entry);
		}

		public void remove(String key) {
			this.map.remove(key);
		}
		
		public boolean computeNTSS() {
			return true;
		}

		/**
		 * Returns the live map rather than a copy, so changes made through it change this
		 * accumulator.
		 */
		public Map<String, StatusListOnDisk.StatusListLowLevelEntry> getMap() {
			return map;
		}
		
	}
	
	/**
	 * For DEBUG purposes, prints the result as soon as they appear
	 *
	 */
	public static class Logging extends ResultAccumulator {

		private PrintStream log;
		
		public Logging(PrintStream log) {
			this.log = log;
		}
		
		/**
		 * Logging keeps nothing, so contains is always false and remove has nothing to drop.
		 */
		public boolean contains(String key) {
			return false;
		}

		public void accumulate(StatusListOnDisk.StatusListLowLevelEntry entry) {
			this.log.println(entry);
		}

		public void remove(String key) { }
		
		public boolean computeNTSS() {
			return false;
		}

	}
}
