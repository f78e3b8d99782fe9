/*
 * Describes one conversion request: its input format and the set of conversion actions to run,
 * with subclasses that fix both for each kind of input. Geometric inputs also carry a voxel scale,
 * and non-geometric ones carry a format string and a name. GlobalConfigForFCSSide carries octree
 * and thumbnail settings; it is put into a String-keyed map under a fixed key and read back with
 * getFromMap. Equality and hashing use conversionType, plus format for non-geometric inputs, and
 * never the actions. A server group is attached by a setter or created with default values on
 * first read.
 */
package com.lanvebex.derived_object;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Base class for the parameters of a conversion: the input format and the
 *  conversion actions to perform.
 */

public abstract class FCSParams implements Serializable {

	/**
	 * Used when no scale is given: by ForXCV, ForAssemblies and the no-argument constructors of
	 * ForOctrees and ForOctreesWithStreamInfosOnPremise; its correspondingMinVoxelSizeInMM is 10.
	 */
	public static final VSCALE DEFAULT_VSCALE_VALUE = VSCALE.NORMAL_SCALE;
	
	/**
	 * VSCALE enum VSCALE Used to define the voxel scales.
	 * 
	 * For each VSCALE scale, a correspondingMinVoxelSizeInMM Is associated.
	 */
	public static enum VSCALE {
		// For tests only
		TEST_SCALE(0),
		
		// Default values
		NORMAL_SCALE ( 10  ),
		LARGE_SCALE  ( 1000),
		EXTRA_LARGE_SCALE (100000),
		
		// Finer values
		SMALL_SCALE(0.1),
		EXTRA_SMALL_SCALE(0.001);

		public final double correspondingMinVoxelSizeInMM;
		
		/**
		 * Kept once here because VSCALE.values() builds a new array on each call.
		 */
		public static final VSCALE[] values = VSCALE.values();

		VSCALE(double value) {
			this.correspondingMinVoxelSizeInMM = value;
		}
	}

	public static enum ConversionInputFormat {
		FILE, CGR, DEPRECATED_CGR, CADFILE, GLOBAL_PARAMS,
		ASM
	}

	final public ConversionInputFormat conversionType;
	final public Set<AnswerMessageWrapper.ConvertActions> actions;
	private static final long serialVersionUID = 7332589550613993989L;
	/**
	 * GlobalConfigForFCSSide builds through this constructor; it starts with an empty set that
	 * callers can fill through the public actions field.
	 */
	public FCSParams(ConversionInputFormat t) {
		conversionType = t;
		actions = new HashSet<>();
	}

	/**
	 * Copies acts into a new set, so later changes to the caller's set, or to the shared static
	 * sets in ForOctrees and ForDocuments, never reach this object; a null acts throws
	 * NullPointerException.
	 */
	private FCSParams(ConversionInputFormat t, Set<AnswerMessageWrapper.ConvertActions> acts) {
		conversionType = t;
		actions = new HashSet<>(acts);
	}

    public void setConfiguredServerGroup(ConfiguredServerGroup cfgSrvrGrp) {
        this.cfgSrvrGrp = cfgSrvrGrp;
    }

    /**
     * On the first call with no group set, creates one with the default collab space and an empty
     * taxonomy list and keeps it, so every later call returns that same object.
     */
    public ConfiguredServerGroup getConfiguredServerGroup() {
    	if(this.cfgSrvrGrp == null) {
    		this.cfgSrvrGrp = new ConfiguredServerGroup("defaultcollabspacegroup", new ArrayList<String>());
    	}
        return cfgSrvrGrp;
    }
    
    // Created lazily by getConfiguredServerGroup()
    private ConfiguredServerGroup cfgSrvrGrp;
	public static final String DEFAULT_COLLAB_SPACE_SERVER_GROUP = "defaultcollabspacegroup";


    /**
     * Throws NullPointerException when correlationId has no entry in the map, because get then
     * returns null.
     */
    public static Iterable<AnswerMessageWrapper.ConvertActions> getConvertActionsForCorrelationid(String correlationId, HashMap<String, FCSParams> embeddedParams) {
		return embeddedParams.get(correlationId).actions;
	}

	/**
	 * Only conversionType counts, to stay consistent with equals; for example every ForXCV hashes
	 * to 31 * 1 + CGR.hashCode(), whatever its scale or actions.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((conversionType == null) ? 0 : conversionType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FCSParams other = (FCSParams) obj;
		if (conversionType != other.conversionType)
			return false;
		return true;
	}

	/**
	 * Subclasses fix the input format and default actions; vScale takes no part in equals or
	 * hashCode.
	 */
	public static abstract class ForGeometries extends FCSParams {
		
		private static final long serialVersionUID = 6490042181822010932L;
		
		final public VSCALE vScale;

		public ForGeometries(ConversionInputFormat t, VSCALE vScale,
				Set<AnswerMessageWrapper.ConvertActions> acts) {
			super(t, acts);
			this.vScale = vScale;
		}
	}

	public static abstract class ForNotGeometries extends FCSParams {
		private static final long serialVersionUID = 6490042181822010932L;
		
		final public String format;
		public final String name;

		@Override
		public int hashCode() {
			final int prime = 31;
			// Builds on the parent hash: result = 31 * super.hashCode() + format.hashCode(), with
			// 0 for a null format.
			int result = super.hashCode();
			result = prime * result + ((format == null) ? 0 : format.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			// The parent check already rejects null, other classes and a different conversionType;
			// name is never compared, so two documents differing only in name are equal.
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			ForNotGeometries other = (ForNotGeometries) obj;
			if (format == null) {
				if (other.format != null)
					return false;
			} else if (!format.equals(other.format))
				return false;
			return true;
		}

		public ForNotGeometries(String f, String fullname,
				ConversionInputFormat t,
				Set<AnswerMessageWrapper.ConvertActions> acts) {
			super(t, acts);
			format = f;
			name = fullname;
		}
	}

	public static class ForXCV extends ForGeometries {
		
		private static final long serialVersionUID = 6490042181822010932L;

		public ForXCV(VSCALE vScale, Set<AnswerMessageWrapper.ConvertActions> acts) {
			// Fixes the input format to CGR and keeps the caller's actions.
			super(ConversionInputFormat.CGR, vScale, acts);
		}
		public ForXCV(Set<AnswerMessageWrapper.ConvertActions> acts) {
			this(DEFAULT_VSCALE_VALUE,acts);
		}
	}
	public static class ForOctrees extends ForGeometries {
		
		private static final long serialVersionUID = 6490042181822010932L;

		/**
		 * One set shared as the constructor argument by all instances; the parent constructor
		 * copies it, so each instance gets its own {OCTREE}.
		 */
		private static final Set<AnswerMessageWrapper.ConvertActions> actions = 
			new HashSet<>(Arrays.asList(AnswerMessageWrapper.ConvertActions.OCTREE) );

		public ForOctrees(VSCALE vScale) {
			super(ConversionInputFormat.DEPRECATED_CGR, vScale, actions);
		}
		public ForOctrees() {
			this(DEFAULT_VSCALE_VALUE);
		}
	}

	public static class ForAssemblies extends ForGeometries {
		
		private static final long serialVersionUID = 6490042181822010932L;

		public ForAssemblies() {
			// Assemblies always use the default scale and start with the single TWODTHB action.
			super(ConversionInputFormat.ASM, DEFAULT_VSCALE_VALUE,
					new HashSet<>(Arrays.asList(AnswerMessageWrapper.ConvertActions.TWODTHB)));
		}
	}
	
	public static class ForXCAD extends ForNotGeometries {
		
		private static final long serialVersionUID = 6490042181822010932L;

		public ForXCAD(String format, String fullname) {
			super(format, fullname, ConversionInputFormat.CADFILE,
					new HashSet<>(Arrays.asList(AnswerMessageWrapper.ConvertActions.XCAD)));
		}
	}
	public static class ForDocuments extends ForNotGeometries {
		private static final long serialVersionUID = -5228422819012563708L;

		/**
		 * Shared argument copied by the parent constructor, giving each document the single DOCPDF
		 * action.
		 */
		private static final Set<AnswerMessageWrapper.ConvertActions> actions = 
			new HashSet<>(Arrays.asList(AnswerMessageWrapper.ConvertActions.DOCPDF) );

		public ForDocuments(String format, String fullname) {
			super(format, fullname, ConversionInputFormat.FILE, actions);
		}
	}
	public static final class GlobalConfigForFCSSide extends FCSParams
			implements Serializable {
		private static final long serialVersionUID = 5650981312535475553L;
		public int octreeDepth;
		public double octreePrecision;
		public final double navrepSag;
		public final int thbsizeX;
		public final int thbsizeY;
		
		public boolean isAutoPrecision;
		public final int nBuilders;
		
		public static final int DEFAULT_OCTREE_DEPTH = 6;
		public static final double DEFAULT_OCTREE_PRECISION = 10;
		public static final double DEFAULT_NAVREP_SAG = 0.0;
		public static final int DEFAULT_THB_XSIZE = 144;
		public static final int DEFAULT_THB_YSIZE = 108;
		public static final boolean DEFAULT_IS_AUTO_PRECISION = true;
		public static final int DEFAULT_POOL_SIZE = 4;
		public static final String CONFIG_XML_AUTO_PRECISION_SETTING = "auto";
		private static final String FCSPARAMMAP_KEY = "GLOBALCONFIGFORFCSSIDE";
		
		/**
		 * Stores this object under the fixed key, replacing any earlier global config in the map.
		 */
		public void putInMap(Map<String, FCSParams> map) {
			map.put(FCSPARAMMAP_KEY, this);
		}
		public static GlobalConfigForFCSSide getFromMap(Map<String, FCSParams> map) throws Exception {
			// Rejects a missing key, a null value or an entry of another conversion type before
			// the cast, so a wrong entry yields this Exception rather than a ClassCastException.
			if (! map.containsKey(FCSPARAMMAP_KEY) || map.get(FCSPARAMMAP_KEY) == null
					|| map.get(FCSPARAMMAP_KEY).conversionType != FCSParams.ConversionInputFormat.GLOBAL_PARAMS) {
				throw new Exception("No globaConf in input map.");
			}
			return (GlobalConfigForFCSSide) map.get(FCSPARAMMAP_KEY);
		}

		/**
		 * Only depth, precision, builder count and the auto flag come from the caller; navrepSag
		 * and the thumbnail size (144 by 108) always take their defaults.
		 */
		public GlobalConfigForFCSSide(int deep, double prec, int nB, boolean isAuto) {
			super(ConversionInputFormat.GLOBAL_PARAMS);
			octreeDepth = deep;
			octreePrecision = prec;
			navrepSag = DEFAULT_NAVREP_SAG;
			thbsizeX = DEFAULT_THB_XSIZE;
			thbsizeY = DEFAULT_THB_YSIZE;
			nBuilders = nB;
			isAutoPrecision = isAuto;
		}
	}

	/**
	 * All constructors go through ForOctrees, so the format is always DEPRECATED_CGR and the
	 * actions are {OCTREE}; the extra fields describe the input stream.
	 */
	public static class ForOctreesWithStreamInfosOnPremise extends ForOctrees {
		
		private static final long serialVersionUID = 2524283713070964692L;
		
		public String format = null;
		public long fsize = 0L;
		public String filename = null;
		public boolean isFromDECOctreeModule = false;
		
		public String cgrWMS = null;
		
		public ForOctreesWithStreamInfosOnPremise(VSCALE vscale,
				String fmt, String name, long size) {
			super(vscale);
			format = fmt;
			fsize = size;
			filename = name;
			isFromDECOctreeModule = false;
		}
		public ForOctreesWithStreamInfosOnPremise(VSCALE vscale,
				String fmt, String name, long size, boolean isFromDECOctreeModule) {
			super(vscale);
			format = fmt;
			fsize = size;
			filename = name;
			this.isFromDECOctreeModule = isFromDECOctreeModule;
		}
		public ForOctreesWithStreamInfosOnPremise(VSCALE vscale,
				String fmt, String name, long size, boolean isFromDECOctreeModule, String cgrWMS) {
			super(vscale);
			format = fmt;
			fsize = size;
			filename = name;
			this.isFromDECOctreeModule = isFromDECOctreeModule;
			this.cgrWMS = cgrWMS;
		}
		
		/**
		 * Leaves format, filename and cgrWMS null, fsize 0 and isFromDECOctreeModule false.
		 */
		public ForOctreesWithStreamInfosOnPremise() {
			super(DEFAULT_VSCALE_VALUE);
		}
	}

	public static class ConfiguredServerGroup implements Serializable{

		private static final long serialVersionUID = -54117626749689244L;
		private String collabSpace;
		private List <String> flattenedTaxonomies;
		
		/**
		 * A null collabSpace becomes DEFAULT_COLLAB_SPACE_SERVER_GROUP and a null list becomes an
		 * empty one; a non-null list is stored as given, so changes the caller makes to it show
		 * through getFlattenedTaxonomies.
		 */
		public ConfiguredServerGroup( String collabSpace, List<String> flattenedTaxonomies){
			if( collabSpace == null)
				collabSpace = DEFAULT_COLLAB_SPACE_SERVER_GROUP;
			this.collabSpace = collabSpace;
			if( flattenedTaxonomies == null)
				flattenedTaxonomies = new ArrayList<String>();
			this.flattenedTaxonomies = flattenedTaxonomies;
		}
		
		public String getVault() {
			return "";
		};
		
		public String getCollabSpace() {
			return this.collabSpace;
		};
		
		public List<String> getFlattenedTaxonomies(){
			return this.flattenedTaxonomies;
		};

	}
}
