/*
 * Indexes a list of complete assemblies by root physicalid so they can be serialized. It keeps the
 * occurrence list of each root, the number of distinct physicalids of each root, and, for each
 * occurrence physicalid, the set of roots that use it. totalSize sums streamSize once per distinct
 * CompleteOcc across all assemblies.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteAssembly;
import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteOcc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Serializable data of thumbnail assemblies.
 */

public class ThumbnailAssemblyForRemoteExec implements Serializable {
	private static final long serialVersionUID = 7624325559474719710L;
	public final Map<String, Set<String>> repWhereUsedMap = new HashMap<>();
	public final Map<String, Integer> assemblyCounts = new HashMap<>();
	public final Map<String, List<CompleteOcc>> assemblies = new HashMap<>();
	public final long totalSize;
	public ThumbnailAssemblyForRemoteExec(List<CompleteAssembly> assemblyList) {
		long size = 0;
		Set<CompleteOcc> repsForSize = new HashSet<>();
		Set<String> physicalids = new HashSet<>();
		for(CompleteAssembly a : assemblyList) {
			// A later assembly with the same root replaces the earlier occurrence list and count,
			// while repWhereUsedMap keeps the entries of both.
			assemblies.put(a.rootphyid, a.occs);
			repsForSize.addAll(a.occs);
			for(CompleteOcc o : a.occs) {
				physicalids.add(o.physicalid);
				if(!repWhereUsedMap.containsKey(o.physicalid)) {
					repWhereUsedMap.put(o.physicalid, new HashSet<>());
				}
				repWhereUsedMap.get(o.physicalid).add(a.rootphyid);
			}
			// Occurrences p1, p1 and p2 give a count of 2. The set is cleared afterwards, so each
			// assembly is counted on its own.
			this.assemblyCounts.put(a.rootphyid, physicalids.size());
			physicalids.clear();
		}
		// Occurrences shared by several assemblies are summed once here, if CompleteOcc instances
		// compare equal.
		for(CompleteOcc o : repsForSize) {
			size += o.streamSize;
		}
		totalSize = size;
	}
}
