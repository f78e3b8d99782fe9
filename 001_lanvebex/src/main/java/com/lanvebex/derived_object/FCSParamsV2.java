/*
 * Holds the conversion request meant for one builder worker: an explicit processing spec, plus
 * kind-specific extras in subclasses (a bounding box, CGR scale and inversion options, or global
 * settings). split moves a group of actions out of an instance's spec into a new instance of the
 * same kind, which carries the same stream infos and extras. The static helpers read instances
 * back out of a params map, keyed either by correlation id or, for global settings, by one fixed
 * key. All instances are Serializable.
 */
package com.lanvebex.derived_object;

import com.lanvebex.thbbuilderclient.status.ConvertActions;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class containing the conversion param sent by FCS to threadiums. Each
 * instance of this class is made to be sent to one thb-builder-worker.
 *
 */
public class FCSParamsV2 implements Serializable {

	public static final VSCALE DEFAULT_VSCALE_VALUE = VSCALE.NORMAL_SCALE;

	public static final boolean DEFAULT_INVERT_THB = false;

	private static final long serialVersionUID = 7332589550613993989L;

	@Override
	public String toString() {
		// Returns only the class name, so printing an instance shows none of its spec contents.
		return this.getClass().getName();
	}

	public final ProcessingSpec.Explicit spec;

	public FCSParamsV2(ProcessingSpec.Explicit spec) {
		this.spec = spec;
	}

	/**
	 * Removes each listed action from this instance's spec in place, then builds a new instance
	 * from the same stream infos and the given list. For example, actions [A, B, C] split by [B]
	 * leave [A, C] here and give a result holding [B].
	 */
	public FCSParamsV2 split(List<ConvertActions> list) {
		for (ConvertActions convertAction : list) {
			this.spec.actions.remove(convertAction);
		}
		return new FCSParamsV2(new ProcessingSpec.Explicit(this.spec.si, list));
	}

	public static Iterable<ConvertActions> getConvertActionsForCorrelationid(String correlationid,
			HashMap<String, FCSParamsV2> map) {
		// map.get returns null for an unknown correlation id, so reading spec then throws
		// NullPointerException.
		return map.get(correlationid).spec.actions;
	}

	public static enum VSCALE {
		/**
		 * TEST_SCALE maps to zero. NORMAL_SCALE is the default, as both isDefault and
		 * DEFAULT_VSCALE_VALUE show.
		 */
		TEST_SCALE(0), NORMAL_SCALE(10), LARGE_SCALE(1000), EXTRA_LARGE_SCALE(100000), SMALL_SCALE(0.1),
		EXTRA_SMALL_SCALE(0.001), NANOMETRIC_SCALE(0.00001);
		/**
		 * Keeps one array from values(), since each call to values() builds a fresh copy.
		 */
		public static final VSCALE[] values = values();

		public final double correspondingMinVoxelSizeInMM;

		public boolean isDefault() {
			return this == NORMAL_SCALE;
		}

		private VSCALE(double corresponding) {
			this.correspondingMinVoxelSizeInMM = corresponding;
		}
	}

	/**
	 * Params carrying a bounding box (min x, y, z and max X, Y, Z)
	 */
	public static class ForBBox extends FCSParamsV2 {

		private static final long serialVersionUID = -6630220369576297224L;

		public final double x;
		public final double y;
		public final double z;
		public final double X;
		public final double Y;
		public final double Z;

		public ForBBox(ProcessingSpec.Explicit spec, double x, double y, double z, double X, double Y, double Z) {
			super(spec);
			this.x = x;
			this.y = y;
			this.z = z;
			this.X = X;
			this.Y = Y;
			this.Z = Z;
		}

		@Override
		public ForBBox split(List<ConvertActions> listtoremove) {
			for (ConvertActions convertAction : listtoremove) {
				this.spec.actions.remove(convertAction);
			}
			return new ForBBox(new ProcessingSpec.Explicit(this.spec.si, listtoremove), this.x, this.y, this.z,
					this.X, this.Y, this.Z);
		}
	}

	/**
	 * Only concerns CGRs, make sure !
	 *
	 */
	public static class ForCGRs extends FCSParamsV2 {

		private static final long serialVersionUID = 6490042181822010932L;

		/**
		 * Whether the user asks for a "grey in small part" built thbtree
		 * (default is false)
		 */
		public final boolean invertedTHB;

		public final VSCALE vScale;

		public ForCGRs(VSCALE vScale, boolean invertedTHB, ProcessingSpec.Explicit spec) {
			super(spec);
			this.vScale = vScale;
			this.invertedTHB = invertedTHB;
		}

		public ForCGRs(ProcessingSpec.Explicit spec) {
			this(DEFAULT_VSCALE_VALUE, DEFAULT_INVERT_THB, spec);
		}

		@Override
		public ForCGRs split(List<ConvertActions> listtoremove) {
			for (ConvertActions convertAction : listtoremove) {
				this.spec.actions.remove(convertAction);
			}
			return new ForCGRs(this.vScale, this.invertedTHB, new ProcessingSpec.Explicit(this.spec.si, listtoremove));
		}
	}

	/**
	 * Object that can be used to store global conf and put it in a params
	 * hashmap
	 */
	public static final class GlobalConfigForFCSSide extends FCSParamsV2 implements Serializable {
		private static final long serialVersionUID = 5650981312535475553L;

		public final int octreeDepth;

		public final double octreePrecision;

		public final double navrepSag;

		public final int thbsizeX;

		public final int thbsizeY;

		public final boolean isAutoPrecision;

		public final int nBuilders;

		public GlobalConfigForFCSSide(int octreeDepth, double octreePrecision, int thbsizeX, int thbsizeY,
				double navrepSag, int nBuilders, boolean isAutoPrecision) {
			// Builds a spec with empty stream names, no actions and the GLOBAL_PARAMS input
			// format. getFromMap checks that format before returning the entry.
			super(new ProcessingSpec.Explicit(new StreamInfos.Explicit("", "", ProcessingSpec.ConversionInputFormat.GLOBAL_PARAMS),
					Collections.emptyList()));
			this.octreeDepth = octreeDepth;
			this.octreePrecision = octreePrecision;
			this.navrepSag = navrepSag;
			this.thbsizeX = thbsizeX;
			this.thbsizeY = thbsizeY;
			this.nBuilders = nBuilders;
			this.isAutoPrecision = isAutoPrecision;
		}

		public static final int DEFAULT_OCTREE_DEPTH = 6;
		public static final double DEFAULT_OCTREE_PRECISION = 10.0;
		public static final double DEFAULT_NAVREP_SAG = 0.0;
		public static final int DEFAULT_THB_XSIZE = 144;
		public static final int DEFAULT_THB_YSIZE = 108;
		public static final boolean DEFAULT_IS_AUTO_PRECISION = true;
		public static final int DEFAULT_POOL_SIZE = 4;

		private static final String FCSPARAMMAP_KEY = "GLOBALCONFIGFORFCSSIDE";

		/**
		 * The key is fixed, so this replaces any global config already stored in the map.
		 */
		public void putInMap(Map<String, FCSParamsV2> params) {
			params.put(FCSPARAMMAP_KEY, this);
		}

		public static GlobalConfigForFCSSide getFromMap(Map<String, FCSParamsV2> params) throws Exception {
			// Throws when the key is absent, maps to null, or holds params whose input format is
			// not GLOBAL_PARAMS.
			if (!params.containsKey(FCSPARAMMAP_KEY) || params.get(FCSPARAMMAP_KEY) == null
					|| params.get(FCSPARAMMAP_KEY).spec.si.cif != ProcessingSpec.ConversionInputFormat.GLOBAL_PARAMS) {
				throw new Exception("No globaConf in input map.");
			}
			return (GlobalConfigForFCSSide) params.get(FCSPARAMMAP_KEY);
		}

		public static final String CONFIG_XML_AUTO_PRECISION_SETTING = "auto";
	}
}
