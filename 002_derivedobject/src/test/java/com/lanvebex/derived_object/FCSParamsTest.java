/*
 * Tests FCSParams: a global config put into a params map and read back, server groups and convert
 * actions looked up by correlation id, which fields take part in equality, and where each
 * ConvertActions value is saved.
 */
package com.lanvebex.derived_object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.derived_object.FCSParams.ConfiguredServerGroup;
import com.lanvebex.derived_object.FCSParams.GlobalConfigForFCSSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FCSParamsTest {

	@Test
	void globalConfigTravelsInTheParamsMap() throws Exception {
		Map<String, FCSParams> params = new HashMap<>();
		// Reading from a map that has no global config throws instead of returning null.
		assertThrows(Exception.class, () -> GlobalConfigForFCSSide.getFromMap(params));
		// Only octreeDepth is checked against a constructor argument (8); thbsizeX comes out as
		// DEFAULT_THB_XSIZE.
		new GlobalConfigForFCSSide(8, 2.5, 3, false).putInMap(params);
		GlobalConfigForFCSSide conf = GlobalConfigForFCSSide.getFromMap(params);
		assertEquals(8, conf.octreeDepth);
		assertEquals(GlobalConfigForFCSSide.DEFAULT_THB_XSIZE, conf.thbsizeX);
		// The config is stored under conversion type GLOBAL_PARAMS, which is how getFromMap finds
		// it.
		assertEquals(FCSParams.ConversionInputFormat.GLOBAL_PARAMS, conf.conversionType);
	}

	@Test
	void serverGroupsAndActionsPerCorrelationId() {
		FCSParams.ForXCV xcv = new FCSParams.ForXCV(EnumSet.of(ConvertActions.TWODTHB, ConvertActions.NAVREP));
		// A ForXCV made from actions alone starts with the default collab-space server group.
		ConfiguredServerGroup group = xcv.getConfiguredServerGroup();
		assertEquals(FCSParams.DEFAULT_COLLAB_SPACE_SERVER_GROUP, group.getCollabSpace());
		// Repeated calls return the same group object, not a new one each time.
		assertSame(group, xcv.getConfiguredServerGroup());
		xcv.setConfiguredServerGroup(new ConfiguredServerGroup(null, null));
		// A group built from two nulls gives an empty taxonomy list, not null.
		assertTrue(xcv.getConfiguredServerGroup().getFlattenedTaxonomies().isEmpty());

		HashMap<String, FCSParams> embedded = new HashMap<>();
		embedded.put("corr", xcv);
		embedded.put("oct", new FCSParams.ForOctrees());
		// The correlation id is the map key; the actions are those of the FCSParams stored under
		// it.
		assertEquals(EnumSet.of(ConvertActions.TWODTHB, ConvertActions.NAVREP), FCSParams.getConvertActionsForCorrelationid("corr", embedded));
		assertEquals(EnumSet.of(ConvertActions.OCTREE), FCSParams.getConvertActionsForCorrelationid("oct", embedded));
		// ForOctrees carries OCTREE and ForDocuments carries DOCPDF without being told.
		assertEquals(EnumSet.of(ConvertActions.DOCPDF), ((FCSParams) new FCSParams.ForDocuments("pdf", "a.pdf")).actions);
	}

	@Test
	void equalityRules() {
		FCSParams a = new FCSParams.ForXCV(FCSParams.VSCALE.LARGE_SCALE, EnumSet.of(ConvertActions.TWODTHB));
		FCSParams b = new FCSParams.ForXCV(EnumSet.of(ConvertActions.OCTREE));
		// ForXCV equality ignores both the scale and the actions: LARGE_SCALE with TWODTHB equals
		// default with OCTREE, with equal hash codes.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, new FCSParams.ForOctrees());
		// ForXCAD equality follows the first argument only; the same first argument in
		// ForDocuments is still unequal, so the subclass counts too.
		assertEquals(new FCSParams.ForXCAD("CATPart", "a"), new FCSParams.ForXCAD("CATPart", "b"));
		assertNotEquals(new FCSParams.ForXCAD("CATPart", "a"), new FCSParams.ForXCAD("CATProduct", "a"));
		assertNotEquals(new FCSParams.ForXCAD("pdf", "a"), new FCSParams.ForDocuments("pdf", "a"));
	}

	@Test
	void convertActionsSaveLocations() {
		// TWODTHB is saved to FCS, not to the conso box; OCTREE goes to the conso box and has the
		// WMS mechanism.
		assertTrue(ConvertActions.TWODTHB.isSaveToFCS());
		assertFalse(ConvertActions.TWODTHB.isSaveToConsoBox());
		assertTrue(ConvertActions.OCTREE.isSaveToConsoBox());
		assertTrue(ConvertActions.OCTREE.hasWMSMechanism);
		assertFalse(ConvertActions.XCAD.hasWMSMechanism);
		assertFalse(ConvertActions.NAVREP.hasFallBackIfNoLocalConverter());
	}
}
