/*
 * Tests that status entries written by StatusListWriteOnDisk come back from StatusListReadFromDisk
 * with the right latest status per phyid, per tenant, across tenants and as counts. Each test
 * works in its own JUnit temp folder that the writer, reader and StatusListOnDiskManage all share.
 * A submit of a message records its reps as IN_WORK, later update calls add newer statuses, and
 * compact and clear change the folder under a reader that already exists. The helpers read and
 * write fix the format to CGR, the action to TWODTHB and the list to the non-assembly one.
 */
package com.lanvebex.thbbuilderclient.statusList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derived_object.ProcessingSpec;
import com.lanvebex.derived_object.ProcessingSpec.ConversionInputFormat;
import com.lanvebex.derived_object.StreamInfos;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.Rep;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.status.ConvertActions;
import com.lanvebex.thbbuilderclient.status.ThumbnailRepStatus;
import com.lanvebex.thbbuilderclient.statusList.IStatusListReadFromDisk.ReadFilter;
import com.lanvebex.thbbuilderclient.statusList.StatusListOnDisk.StatusListLowLevelEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusListOnDiskTest {

	static final String A = "0000000000000000000000000000000A";
	static final String B = "0000000000000000000000000000000B";
	static final String C = "0000000000000000000000000000000C";
	static final String D = "0000000000000000000000000000000D";
	/**
	 * Stream infos used for every write, so all entries land in the CGR lists.
	 */
	static final StreamInfos CGR = new StreamInfos.Implicit(ConversionInputFormat.CGR);

	/**
	 * JUnit makes a fresh folder for each test, so no test sees another test's entries.
	 */
	@TempDir
	Path dir;

	/**
	 * Reads the CGR/TWODTHB non-assembly list of one tenant through the given filter and keys the
	 * result by phyid.
	 */
	Map<String, ThumbnailRepStatus> read(StatusListReadFromDisk r, ReadFilter f, String tenant) throws StatusListException {
		return byPhyid(r.getObjsForFormatActionTenant(ConversionInputFormat.CGR, ConvertActions.TWODTHB, f, tenant, false));
	}

	static Map<String, ThumbnailRepStatus> byPhyid(Collection<StatusListLowLevelEntry> entries) {
		// Collectors.toMap throws IllegalStateException on a repeated phyid, so this also checks
		// that the reader returns one entry per phyid; the TreeMap only orders them, and Map
		// equality ignores order.
		return new TreeMap<>(entries.stream().collect(Collectors.toMap(e -> e.phyid, e -> e.status)));
	}

	void write(StatusListWriteOnDisk w, String phyid, ThumbnailRepStatus s, String tenant) throws StatusListException {
		// The last argument false writes to the non-assembly list, the one that read looks at.
		w.update(phyid, CGR, ConvertActions.TWODTHB, s, tenant, false);
	}

	@Test
	void entriesAreReadBackWithFiltersPerTenantAndForAllTenants() throws Exception {
		StatusListWriteOnDisk w = new StatusListWriteOnDisk(dir.toString());
		// Submits A, B and C for t1; C gets no later update, so it reads back as IN_WORK below.
		w.submit(new MessageWrapper.ForReps(Arrays.asList(new Rep(A, new ProcessingSpec(CGR, Arrays.asList(ConvertActions.TWODTHB))),
				new Rep(B, new ProcessingSpec(CGR, Arrays.asList(ConvertActions.TWODTHB))),
				new Rep(C, new ProcessingSpec(CGR, Arrays.asList(ConvertActions.TWODTHB)))), "t1"));
		write(w, A, ThumbnailRepStatus.XCV_OK, "t1");
		write(w, B, ThumbnailRepStatus.E_TIMEOUT, "t1");
		// D goes to tenant t2 only, so no t1 read below may return it.
		write(w, D, ThumbnailRepStatus.XCV_OK, "t2");

		StatusListReadFromDisk r = new StatusListReadFromDisk(dir.toString());
		// With no filter, each t1 phyid shows its latest status: A moved from IN_WORK to XCV_OK, B
		// to E_TIMEOUT, C stays IN_WORK.
		assertEquals(Map.of(A, ThumbnailRepStatus.XCV_OK, B, ThumbnailRepStatus.E_TIMEOUT, C, ThumbnailRepStatus.IN_WORK),
				read(r, new ReadFilter.HashtagNoFilter(), "t1"));
		assertEquals(Map.of(C, ThumbnailRepStatus.IN_WORK), read(r, new ReadFilter.ByStatus(ThumbnailRepStatus.IN_WORK), "t1"));
		// NotOK drops A (XCV_OK) and keeps B and C.
		assertEquals(Map.of(B, ThumbnailRepStatus.E_TIMEOUT, C, ThumbnailRepStatus.IN_WORK), read(r, new ReadFilter.NotOK(), "t1"));
		Collection<StatusListLowLevelEntry> a = r.getObjsForFormatActionTenant(ConversionInputFormat.CGR, ConvertActions.TWODTHB,
				new ReadFilter.ByPhyid(A), "t1", false);
		assertEquals(1, a.size());
		// IN_WORK then XCV_OK: the counts of the two entries are merged
		assertEquals(2, a.iterator().next().getNtssAsInt());
		// A tenant with nothing written gives an empty result rather than an error.
		assertTrue(read(r, new ReadFilter.HashtagNoFilter(), "t3").isEmpty());

		// Results for every tenant, keyed by tenant name: t2 holds D and t1 holds its three
		// entries.
		Map<String, Collection<StatusListLowLevelEntry>> all = r.getObjsForFormatActionAllTenants(ConversionInputFormat.CGR,
				ConvertActions.TWODTHB, new ReadFilter.HashtagNoFilter(), false);
		assertEquals(Map.of(D, ThumbnailRepStatus.XCV_OK), byPhyid(all.get("t2")));
		assertEquals(3, all.get("t1").size());
		// an assembly list is kept apart
		assertTrue(r.getObjsForFormatActionTenant(ConversionInputFormat.CGR, ConvertActions.TWODTHB, new ReadFilter.HashtagNoFilter(),
				"t1", true).isEmpty());
	}

	@Test
	void synthesisCompactionClearAndReopening() throws Exception {
		StatusListWriteOnDisk w = new StatusListWriteOnDisk(dir.toString());
		// A is written twice, IN_WORK then XCV_OK, to check that the synthesis counts it once.
		write(w, A, ThumbnailRepStatus.IN_WORK, "t1");
		write(w, A, ThumbnailRepStatus.XCV_OK, "t1");
		write(w, B, ThumbnailRepStatus.E_TIMEOUT, "t1");
		write(w, C, ThumbnailRepStatus.IN_WORK, "t1");
		write(w, D, ThumbnailRepStatus.IN_WORK, "t2");

		StatusListReadFromDisk r = new StatusListReadFromDisk(dir.toString());
		Map<String, Map<ConvertActions, Map<ThumbnailRepStatus, Integer>>> syn = r.getRepSynthesis(ConversionInputFormat.CGR,
				new ReadFilter.HashtagNoFilter());
		// Each phyid counts once, under its latest status: A XCV_OK, B E_TIMEOUT, C IN_WORK.
		assertEquals(Map.of(ThumbnailRepStatus.XCV_OK, 1, ThumbnailRepStatus.E_TIMEOUT, 1, ThumbnailRepStatus.IN_WORK, 1),
				syn.get("t1").get(ConvertActions.TWODTHB));
		assertEquals(Map.of(ThumbnailRepStatus.IN_WORK, 1), syn.get("t2").get(ConvertActions.TWODTHB));
		// An action with no writes still has a key in the synthesis, mapped to an empty count map.
		assertTrue(syn.get("t1").get(ConvertActions.OCTREE).isEmpty());

		// A writer on the reopened folder keeps the tenants and goes on in a new file
		StatusListWriteOnDisk reopened = new StatusListWriteOnDisk(dir.toString());
		// Known tenants are found from the folder, so a second writer and a new reader both see t1
		// and t2.
		assertEquals(Set.of("t1", "t2"), new StatusListReadFromDisk(dir.toString()).getKnownTenants());
		write(reopened, C, ThumbnailRepStatus.XCV_OK, "t1");

		// Compaction merges the t1 list; the folder name is statuslist.<tenant>_<format>_<action>,
		// and afterwards it holds exactly the files -1 and 1.
		new StatusListOnDiskManage(dir.toString()).compact();
		Path list = dir.resolve("statuslist.t1_CGR_TWODTHB");
		try (java.util.stream.Stream<Path> files = Files.list(list)) {
			assertEquals(Set.of("-1", "1"), files.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
		}
		// The reader r was made before the reopened write and the compaction and still sees C as
		// XCV_OK, so it reads the folder on each call.
		assertEquals(Map.of(A, ThumbnailRepStatus.XCV_OK, B, ThumbnailRepStatus.E_TIMEOUT, C, ThumbnailRepStatus.XCV_OK),
				read(r, new ReadFilter.HashtagNoFilter(), "t1"));
		// A's merged count of two stays the same through compaction.
		assertEquals(2, r.getObjsForFormatActionTenant(ConversionInputFormat.CGR, ConvertActions.TWODTHB, new ReadFilter.ByPhyid(A),
				"t1", false).iterator().next().getNtssAsInt());
		// C has moved to XCV_OK, so XCV_OK counts 2 (A and C) and no IN_WORK is left.
		assertEquals(Map.of(ThumbnailRepStatus.XCV_OK, 2, ThumbnailRepStatus.E_TIMEOUT, 1),
				r.getRepSynthesis(ConversionInputFormat.CGR, new ReadFilter.HashtagNoFilter()).get("t1").get(ConvertActions.TWODTHB));

		new StatusListOnDiskManage(dir.toString()).clear("t1", ConversionInputFormat.CGR, ConvertActions.TWODTHB, false);
		assertTrue(read(r, new ReadFilter.HashtagNoFilter(), "t1").isEmpty());
		assertEquals(1, read(r, new ReadFilter.HashtagNoFilter(), "t2").size());
	}

	@Test
	void aMissingFileOrALeftoverTempFileHidesNoEntry() throws Exception {
		// A single update, so the t1 list folder exists with one entry.
		write(new StatusListWriteOnDisk(dir.toString()), A, ThumbnailRepStatus.XCV_OK, "t1");
		Path list = dir.resolve("statuslist.t1_CGR_TWODTHB");
		StatusListReadFromDisk r = new StatusListReadFromDisk(dir.toString());
		ResultAccumulator.Full acc = new ResultAccumulator.Full();
		// readSL is handed files by path; one of them holds no entry, yet the read goes on and A
		// is still found.
		r.readSL(new ReadFilter.HashtagNoFilter(), acc, Arrays.asList(list.resolve("7"), list.resolve("0")));
		assertEquals(Set.of(A), acc.getMap().keySet());
		// left by a compaction that did not end
		Files.write(list.resolve("tmp"), new byte[0]);
		// The synthesis ignores the empty tmp file and still counts A once.
		assertEquals(Map.of(ThumbnailRepStatus.XCV_OK, 1),
				r.getRepSynthesis(ConversionInputFormat.CGR, new ReadFilter.HashtagNoFilter()).get("t1").get(ConvertActions.TWODTHB));
	}
}
