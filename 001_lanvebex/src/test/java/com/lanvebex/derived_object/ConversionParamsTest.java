/*
 * Checks the parameter objects of the conversion side. Splitting moves chosen convert actions into
 * a new params object that keeps the same stream infos and the other settings. A global config
 * travels inside the params map, and the complete task types give correlation ids, visu types,
 * retry counts, ordering and shared-occurrence sizes. Every spec made by spec() shares the
 * resolved CGR stream info SI, whose 100 bytes feed the size sums.
 */
package com.lanvebex.derived_object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derived_object.FCSParamsV2.GlobalConfigForFCSSide;
import com.lanvebex.derived_object.ProcessingSpec.ConversionInputFormat;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask.ThumbnailOccurrence;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteAssembly;
import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteOcc;
import com.lanvebex.derived_object.messaging.IHasConvertActions.CompleteRep;
import com.lanvebex.derived_object.messaging.ThumbnailAssemblyForRemoteExec;
import com.lanvebex.thbbuilderclient.status.ConvertActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConversionParamsTest {

	/**
	 * The 100 here is the stream size that the assembly test adds into its total.
	 */
	static final StreamInfos.Resolved SI = new StreamInfos.Resolved(ConversionInputFormat.CGR, "CATPart", "a.cgr",
			new StreamVersion("s", "1"), 100);

	static ProcessingSpec.Explicit spec(ConvertActions... acts) {
		return new ProcessingSpec.Explicit(SI, Arrays.asList(acts));
	}

	@Test
	void splitMovesActionsToANewParams() {
		FCSParamsV2.ForCGRs cgrs = new FCSParamsV2.ForCGRs(FCSParamsV2.VSCALE.LARGE_SCALE, true,
				spec(ConvertActions.TWODTHB, ConvertActions.OCTREE, ConvertActions.NAVREP));
		// Split takes OCTREE out of cgrs and puts it in the returned params, which reuses the same
		// SI instance and copies vScale and invertedTHB.
		FCSParamsV2.ForCGRs part = cgrs.split(Arrays.asList(ConvertActions.OCTREE));
		assertEquals(EnumSet.of(ConvertActions.TWODTHB, ConvertActions.NAVREP), cgrs.spec.actions);
		assertEquals(EnumSet.of(ConvertActions.OCTREE), part.spec.actions);
		assertSame(SI, part.spec.si);
		assertEquals(FCSParamsV2.VSCALE.LARGE_SCALE, part.vScale);
		assertTrue(part.invertedTHB);

		// After the split the box params still hold their last coordinate, 6, as Z.
		FCSParamsV2.ForBBox bbox = new FCSParamsV2.ForBBox(new ProcessingSpec.Explicit(
				new StreamInfos.WithBBox(SI.version, "cloud"), Arrays.asList(ConvertActions.OCTREE_FROM_BBOX)), 1, 2, 3, 4, 5, 6)
				.split(Arrays.asList(ConvertActions.OCTREE_FROM_BBOX));
		assertEquals(6, bbox.Z);

		HashMap<String, FCSParamsV2> byCorrelation = new HashMap<>();
		byCorrelation.put("corr", cgrs);
		// The lookup by correlation id returns the actions of the stored params, which are the two
		// left after the split.
		assertEquals(cgrs.spec.actions, FCSParamsV2.getConvertActionsForCorrelationid("corr", byCorrelation));
	}

	@Test
	void globalConfigTravelsInTheParamsMap() throws Exception {
		Map<String, FCSParamsV2> params = new HashMap<>();
		// With no global config in the map the read throws instead of returning a default.
		assertThrows(Exception.class, () -> GlobalConfigForFCSSide.getFromMap(params));
		// octreeDepth is 7 and thbsizeY is the fourth argument, 150; the stored entry is marked by
		// a spec whose stream infos have the GLOBAL_PARAMS format.
		GlobalConfigForFCSSide conf = new GlobalConfigForFCSSide(7, 2.5, 200, 150, 0.1, 3, false);
		conf.putInMap(params);
		GlobalConfigForFCSSide read = GlobalConfigForFCSSide.getFromMap(params);
		assertEquals(7, read.octreeDepth);
		assertEquals(150, read.thbsizeY);
		assertEquals(ConversionInputFormat.GLOBAL_PARAMS, read.spec.si.cif);
	}

	@Test
	void completeTasks() {
		CompleteRep rep = new CompleteRep("P1", "mw", new FCSParamsV2(spec(ConvertActions.TWODTHB, ConvertActions.NAVREP)), SI, 2, false);
		// The correlation id joins the phyid and the stream key with a slash, and CGR input gives
		// the visu type "rep3d_cgr".
		assertEquals("P1/" + SI.getKey(), rep.getCorrelationId());
		assertEquals("rep3d_cgr", rep.toVisuType());
		assertEquals(SI.version, rep.getVersion());
		assertEquals(EnumSet.of(ConvertActions.TWODTHB, ConvertActions.NAVREP), rep.getUploadActions());
		// The split part takes NAVREP, leaves TWODTHB in the source and keeps its retry count of
		// 2.
		CompleteRep part = rep.split(Arrays.asList(ConvertActions.NAVREP));
		assertEquals(EnumSet.of(ConvertActions.NAVREP), part.getConvertActions());
		assertEquals(EnumSet.of(ConvertActions.TWODTHB), rep.getConvertActions());
		assertEquals(2, part.getNbRetry());
		// A true last argument switches the visu type to "explode_tarcgr".
		assertEquals("explode_tarcgr", new CompleteRep("P1", "mw", new FCSParamsV2(spec()), SI, 0, true).toVisuType());
		StreamInfos.Resolved file = new StreamInfos.Resolved(ConversionInputFormat.FILE, "pdf", "d.pdf", SI.version, 1);
		// FILE input has no visu type and gives the text "unknown type !".
		assertEquals("unknown type !", new CompleteRep("P0", "mw", new FCSParamsV2(spec()), file, 0, false).toVisuType());

		List<IHasConvertActions> sorted = new ArrayList<>(Arrays.asList(rep,
				new CompleteRep("P0", "mw", new FCSParamsV2(spec()), SI, 0, false)));
		// With these two reps the comparator puts P0 ahead of P1.
		sorted.sort(IHasConvertActions.Comparator.instance);
		assertEquals("P0", sorted.get(0).getPhyid());
	}

	@Test
	void assembliesForRemoteExecCountSharedOccurrencesOnce() {
		StreamInfos.Explicit pi = new StreamInfos.Explicit("CATPart", "a.cgr", ConversionInputFormat.CGR);
		// O1 reads a.cgr (100 bytes), O2 reads b.cgr (30 bytes), and o1again is O1 again with
		// another matrix and the same stream.
		CompleteOcc o1 = new CompleteOcc(pi, new ThumbnailOccurrence("O1", "m"), "mw", SI);
		CompleteOcc o2 = new CompleteOcc(pi, new ThumbnailOccurrence("O2", "m"),
				"mw", new StreamInfos.Resolved(ConversionInputFormat.CGR, "CATPart", "b.cgr", SI.version, 30));
		CompleteOcc o1again = new CompleteOcc(pi, new ThumbnailOccurrence("O1", "m2"), "mw", SI);
		FCSParamsV2 fps = new FCSParamsV2(spec(ConvertActions.TWODTHB));
		ThumbnailAssemblyForRemoteExec exec = new ThumbnailAssemblyForRemoteExec(Arrays.asList(
				new CompleteAssembly(fps, Arrays.asList(o1, o2, o1again), "mw", "A", SI, 0),
				new CompleteAssembly(fps, Arrays.asList(o1again), "mw", "B", SI, 0)));
		// O1 appears twice in A and once in B but its bytes are counted once, so the total is 100
		// + 30 = 130.
		assertEquals(130, exec.totalSize);
		// A holds two distinct occurrences, O1 and O2, and B holds one.
		assertEquals(2, exec.assemblyCounts.get("A"));
		assertEquals(1, exec.assemblyCounts.get("B"));
		// repWhereUsedMap maps each occurrence id to the names of the assemblies that use it.
		assertEquals(Set.of("A", "B"), exec.repWhereUsedMap.get("O1"));
		assertEquals(Set.of("A"), exec.repWhereUsedMap.get("O2"));
		// An assembly's correlation id is its name alone.
		assertEquals("A", new CompleteAssembly(fps, Arrays.asList(o1), "mw", "A", SI, 0).getCorrelationId());
	}
}
