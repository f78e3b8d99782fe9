/*
 * Holds the parameters of one conversion request: an input format plus the set of conversion
 * actions to run on it. Subclasses add either a format and name for non-geometric files or a voxel
 * scale for geometric ones. A separate global-settings subclass is stored in the parameter map
 * under a fixed key. toProtoObject in each subclass builds on prepareProtoObject, and
 * fromProtoObject reverses it by choosing the subclass from the input format. Every enum here
 * converts to and from its protobuf counterpart by constant name, so renaming a constant on either
 * side breaks the round trip.
 */
package com.lanvebex.derived_object;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.tasklist.protogen.ProtoBuf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FCSParams implements Serializable{
	
	public static final VSCALE DEFAULT_VSCALE_VALUE = VSCALE.NORMAL_SCALE;
	private static final long serialVersionUID = 7332589550613993989L;
	
	public final ConversionInputFormat conversionType;
	public final Set<ConvertActions> actions;

	public FCSParams(final ConversionInputFormat conversionType) {
		this.conversionType = conversionType;
		this.actions = new HashSet<>();
	}
	
	/**
	 * Copies the given set, so an instance never shares the static action sets of ForDocuments or
	 * ForOctrees, and changing one instance's actions cannot leak into other instances.
	 */
	private FCSParams(final ConversionInputFormat conversionType, final Set<ConvertActions> actions) {
		this.conversionType = conversionType;
		this.actions = new HashSet<>(actions);
	}
	
	/**
	 * Looks up the entry for the correlation id and exposes its live action set; an id missing
	 * from the map makes get return null and the field access throw NullPointerException.
	 */
	public static Iterable<ConvertActions> getConvertActionsForCorrelationid(final String id, final HashMap<String, FCSParams> fcsparamsmap){
		return fcsparamsmap.get(id).actions;
	}
	
	public abstract ProtoBuf.Proto_FCSParams toProtoObject();
	/**
	 * Converts each action to its proto value and sets the conversion type; subclasses then add
	 * their own fields and call build.
	 */
	protected ProtoBuf.Proto_FCSParams.Builder prepareProtoObject() {
		final List<ProtoBuf.ConvertActions.e> actionslist = new ArrayList<>();
		for(final ConvertActions act : this.actions) {
			actionslist.add(act.toProtoObject());
		}
		
		return ProtoBuf.Proto_FCSParams.newBuilder()
				.setConversiontype(this.conversionType.toProtoObject())
				.addAllActions(actionslist);
	}
	public static FCSParams fromProtoObject(final ProtoBuf.Proto_FCSParams protoobj) {
		// Enum valueOf throws IllegalArgumentException when the proto constant name has no match
		// here.
		final ConversionInputFormat conversionType = ConversionInputFormat.fromProtoObject(protoobj.getConversiontype());
		FCSParams result = null;
		
		switch(conversionType) {
			case ASM:
				// Actions and scale in the proto are not read; ForAssemblies always uses TWODTHB
				// and the default scale.
				result = new ForAssemblies();
				break;
			case CADFILE:
				// Only format and name are read; the action set is fixed to XCAD by the
				// constructor.
				result = new ForXCAD(protoobj.getFormat(), protoobj.getName());
				break;
			case CGR:
			{
				// CGR is the only case that rebuilds the action set from the proto list.
				final Set<ConvertActions> act = new HashSet<>();
				for(final ProtoBuf.ConvertActions.e protoact : protoobj.getActionsList()) {
					act.add(ConvertActions.fromProtoObject(protoact));
				}
				result = new ForXCV(VSCALE.fromProtoObject(protoobj.getVscale()), act);
			}
				break;
			case DEPRECATED_CGR:
				result = new ForOctrees(VSCALE.fromProtoObject(protoobj.getVscale()));
				break;
			case FILE:
				result = new ForDocuments(protoobj.getFormat(), protoobj.getName());
				break;
			// GLOBAL_PARAMS and any unhandled value return null, so callers must check the result.
			case GLOBAL_PARAMS:
				break;
			default:
				break;
		}
		
		return result;
	}
	
	public enum ConversionInputFormat{
		FILE,
		CGR,
		DEPRECATED_CGR,
		CADFILE,
		GLOBAL_PARAMS,
		ASM;

		public ProtoBuf.ConversionInputFormat.e toProtoObject() {
			return ProtoBuf.ConversionInputFormat.e.valueOf(this.name());
		}
		public static ConversionInputFormat fromProtoObject(final ProtoBuf.ConversionInputFormat.e protoobj) {
			return ConversionInputFormat.valueOf(protoobj.name());
		}
	}
	
	/**
	 * Each scale carries a minimum voxel size in millimetres, for example NORMAL_SCALE gives 10 mm
	 * and EXTRA_SMALL_SCALE gives 0.001 mm. The declaration order does not follow size.
	 */
	public enum VSCALE{
		TEST_SCALE(0.0),
		NORMAL_SCALE(1.0e1),
		LARGE_SCALE(1.0e3),
		EXTRA_LARGE_SCALE(1.0e5),
		SMALL_SCALE(1.0e-1), 
		EXTRA_SMALL_SCALE(1.0e-3);
		
		/**
		 * Caches the result of values(), which otherwise allocates a new array on every call.
		 */
		public static final VSCALE[] values = values();
		public final double correspondingMinVoxelSizeInMM;
		
		VSCALE(final double voxelSize){
			this.correspondingMinVoxelSizeInMM = voxelSize;
		}
		
		public ProtoBuf.VScale.e toProtoObject() {
			return ProtoBuf.VScale.e.valueOf(this.name());
		}
		public static VSCALE fromProtoObject(final ProtoBuf.VScale.e protoobj) {
			return VSCALE.valueOf(protoobj.name());
		}
	}
	
	public abstract static class ForNotGeometries extends FCSParams{
	
		private static final long serialVersionUID = 6490042181822010932L;
		public final String name;
		public final String format;
	
		public ForNotGeometries(final String format, final String name, final ConversionInputFormat conversionType, final Set<ConvertActions> actions) {
			super(conversionType, actions);
			this.format = format;
			this.name = name;
		}
	
		@Override
		public ProtoBuf.Proto_FCSParams toProtoObject() {
			return this.prepareProtoObject()
					.setFormat(format)
					.setName(name)
					.build();
		}
		/**
		 * Combines the parent's conversion-type hash with format only; name is left out, matching
		 * equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((format == null) ? 0 : format.hashCode());
			return result;
		}
		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			// The parent check covers null, exact class and conversion type; this override then
			// compares format. Name and actions are never compared.
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			final ForNotGeometries other = (ForNotGeometries) obj;
			if (format == null) {
				if (other.format != null)
					return false;
			} else if (!format.equals(other.format))
				return false;
			return true;
		}
	}
	
	public static class ForDocuments extends ForNotGeometries {
		
		private static final long serialVersionUID = -5228422819012563708L;
		
		/**
		 * This static set hides the inherited instance field inside this class; the constructor
		 * passes it up, where it is copied.
		 */
		private static final Set<ConvertActions> actions =  new HashSet<>(Arrays.asList(ConvertActions.DOCPDF));
		
		public ForDocuments(final String format, final String name){
			super(format, name, ConversionInputFormat.FILE, actions);
		}

	}
	
	//xCAD
	public static class ForXCAD extends ForNotGeometries {

		private static final long serialVersionUID = 6490042181822010932L;
		
		public ForXCAD(final String format, final String name){
			// Builds a fresh one-element set per instance, which the parent constructor then
			// copies again.
			super(format, name, ConversionInputFormat.CADFILE, new HashSet<>(Arrays.asList(ConvertActions.XCAD)));
		}

	}
	
	public abstract static class ForGeometries extends FCSParams{
	
		private static final long serialVersionUID = 6490042181822010932L;
		public final VSCALE vScale;
	
		public ForGeometries(final ConversionInputFormat conversionType, final VSCALE vScale, final Set<ConvertActions> actions) {
			super(conversionType, actions);
			this.vScale = vScale;
		}
	
		@Override
		public ProtoBuf.Proto_FCSParams toProtoObject() {
			// A null vScale fails here with NullPointerException, since the constructors do not
			// check it.
			return this.prepareProtoObject().setVscale(vScale.toProtoObject()).build();
		}

	}

	//octree
	public static class ForOctrees extends ForGeometries {
		
		private static final long serialVersionUID = 6490042181822010932L;
		
		private static final Set<ConvertActions> actions =  new HashSet<>(Arrays.asList(ConvertActions.OCTREE));
		
		public ForOctrees(final VSCALE vScale){
			super(ConversionInputFormat.DEPRECATED_CGR, vScale, actions);
		}
		
		public ForOctrees(){
			// Falls back to NORMAL_SCALE, whose minimum voxel size is 10 mm.
			this(DEFAULT_VSCALE_VALUE);
		}

	}
	
	//xcv
	public static class ForXCV extends ForGeometries {
		
		private static final long serialVersionUID = 6490042181822010932L;

		public ForXCV(final VSCALE vScale, final Set<ConvertActions> actions){
			super(ConversionInputFormat.CGR, vScale, actions);
		}

		public ForXCV(final Set<ConvertActions> actions){
			// The caller supplies the actions; only the scale defaults, here to NORMAL_SCALE.
			this(DEFAULT_VSCALE_VALUE, actions);
		}
	}
	
	//for assemblies thb
	public static class ForAssemblies extends ForGeometries {
		
		private static final long serialVersionUID = 6490042181822010932L;

		public ForAssemblies(){
			// The action set is fixed to TWODTHB, and the scale is always the default.
			super(ConversionInputFormat.ASM, DEFAULT_VSCALE_VALUE, new HashSet<>(Arrays.asList(ConvertActions.TWODTHB)));
		}
	}
	
	public static final class GlobalConfigForFCSSide extends FCSParams implements Serializable {
		private static final long serialVersionUID = 5650981312535475553L;
		
		public static final int DEFAULT_OCTREE_DEPTH = 6;
		public static final double DEFAULT_OCTREE_PRECISION = 10.0;
		public static final double DEFAULT_NAVREP_SAG = 0.0;
		public static final int DEFAULT_THB_XSIZE = 144;
		public static final int DEFAULT_THB_YSIZE = 108;
		public static final boolean DEFAULT_IS_AUTO_PRECISION = true;
		public static final int DEFAULT_POOL_SIZE = 4;
		public static final String CONFIG_XML_AUTO_PRECISION_SETTING = "auto";
		
		/**
		 * Fixed map key under which the single global configuration is stored alongside
		 * per-request entries.
		 */
		private static final String FCSPARAMMAP_KEY = "GLOBALCONFIGFORFCSSIDE";
		
		public final int octreeDepth;
		public final double octreePrecision;
		public final double navrepSag;
		public final int thbsizeX, thbsizeY;
		public final boolean isAutoPrecision;
		
		public final int nBuilders;
		
		public GlobalConfigForFCSSide(final int octreeDepth, final double octreePrecision,
				final int thbsizeX, final int thbsizeY, final double navrepSag, final int nBuilders,
				final boolean isAutoPrecision){
			super(ConversionInputFormat.GLOBAL_PARAMS);
			this.octreeDepth = octreeDepth;
			this.octreePrecision = octreePrecision;
			this.navrepSag = navrepSag;
			this.thbsizeX = thbsizeX;
			this.thbsizeY = thbsizeY;
			this.nBuilders = nBuilders;
			this.isAutoPrecision = isAutoPrecision;
		}
		
		public void putInMap(final Map<String, FCSParams> map){
			// Replaces any configuration already stored under the key.
			map.put(FCSPARAMMAP_KEY, this);
		}

		public static GlobalConfigForFCSSide getFromMap(
				final Map<String, FCSParams> fcsparams) throws Exception{
			// Checks in turn that the key is present, that its value is non-null and that the
			// value is marked GLOBAL_PARAMS. Only then does the cast run; a failed check raises
			// the checked Exception.
			if(!fcsparams.containsKey(FCSPARAMMAP_KEY) 
					|| fcsparams.get(FCSPARAMMAP_KEY) == null
					|| fcsparams.get(FCSPARAMMAP_KEY).conversionType != ConversionInputFormat.GLOBAL_PARAMS){
				throw new Exception("No globaConf in input map.");
			}
			
			return ((GlobalConfigForFCSSide)fcsparams.get(FCSPARAMMAP_KEY));
		}

		@Override
		public ProtoBuf.Proto_FCSParams toProtoObject() {
			// Produces no proto message, so this class cannot be sent through the protobuf path.
			return null;
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((conversionType == null) ? 0 : conversionType.hashCode());
		return result;
	}
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final FCSParams other = (FCSParams) obj;
		if (conversionType != other.conversionType)
			return false;
		return true;
	}
	
}
