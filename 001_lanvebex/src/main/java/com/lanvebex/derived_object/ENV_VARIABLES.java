/*
 * Binds each constant to an environment variable, read once when the enum class is first
 * initialized. A value falls back to its default only when the variable is unset. isEnabled
 * records whether the resulting string is non-empty.
 */
package com.lanvebex.derived_object;

/**
 * Environment variables read by the code, with optional defaults
 *
 */
public enum ENV_VARIABLES {
	MAX_REMOTE_EXEC_REP_ONLY("MAX_REMOTE_EXEC_REP_ONLY", false, "20"),
	MAX_REMOTE_EXEC_ASM_ONLY("MAX_REMOTE_EXEC_ASM_ONLY", false, "8"),
	DIR_FOR_CGR_DUMPING("DIR_FOR_CGR_DUMPING", false),
	DIR_FOR_CGR_DUMPING_ON_FAILURE("DIR_FOR_CGR_DUMPING_ON_FAILURE", false),
	IGNORE_UPTODATE_PLMDERIVEDOBJS("IGNORE_UPTODATE_PLMDERIVEDOBJS", true),
	DIR_FOR_DUMPING_GENERATED_THUMBNAILS("DIR_FOR_DUMPING_GENERATED_THUMBNAILS", false),
	DIR_FOR_DUMPING_GENERATED_XMLS("DIR_FOR_DUMPING_GENERATED_XMLS", false),
	/**
	 * The variable read is the first constructor argument, not the constant's own name, so this
	 * constant takes its value from PodDefinitionName.
	 */
	IS_MXENV_DOT_SH_FROM_CLOUD("PodDefinitionName", false),
	MAX_ASM_SIZE_IN_CGR_BYTES("MAX_ASM_SIZE_IN_CGR_BYTES", false, "786432000"),
	MAX_CGR_SIZE_BYTES("MAX_CGR_SIZE_BYTES", false, "786432000"),
	NOT_VERY_EXPERIMENTAL_OCTREES_TO_DISK("NOT_VERY_EXPERIMENTAL_OCTREES_TO_DISK",false),
	NOT_VERY_EXPERIMENTAL_TEXT_TO_DISK("NOT_VERY_EXPERIMENTAL_TEXT_TO_DISK", false),
	SXI_ONLY_MULTIVALUED("SXI_ONLY_MULTIVALUED", true, "true"),
	TRACE_LOG_LEVEL("TRACE_LOG_LEVEL", true),
	USE_DEV_SEMX("USE_DEV_SEMX", false),
	FORCE_DEV_QUEUE_FOR_MESSAGING("FORCE_DEV_QUEUE_FOR_MESSAGING", true),
	ACTIVATE_SEMX_POLLSTATS("ACTIVATE_SEMX_POLLSTATS", true, "true"),
	ACTIVATE_CV_OCTREE_SEMX("ACTIVATE_CV_OCTREE_SEMX", true),
	ACTIVATE_VISU_CRON_RETRY("ACTIVATE_VISU_CRON_RETRY", true, "true"),
	
	MAX_RETRY_DELETE_VISU("MAX_RETRY_DELETE_VISU", false, "3"),
	MAX_RETRY_SEND_TO_VISU_CGR("MAX_RETRY_SEND_TO_VISU_CGR", false, "4"),
	MAX_RETRY_SEND_TO_VISU_DRAWING("MAX_RETRY_SEND_TO_VISU_DRAWING", false, "4")
	;
	
	public final String value;
	/**
	 * The constructor only stores this flag. value always stays a raw string, so any boolean
	 * meaning has to be drawn from the text by whoever reads it.
	 */
	public final boolean isBoolean;
	/**
	 * Whether the value is set and not empty.
	 * 
	 */
	public final boolean isEnabled;

	private ENV_VARIABLES(String n, boolean isBool) {
		// Constants built without a default keep a null value when their variable is unset, which
		// leaves isEnabled false.
		this(n, isBool, null);
	}

	private ENV_VARIABLES(String n, boolean isBool, String def) {
		isBoolean = isBool;
		// Only a null from getenv falls back to the default, so a variable set to an empty string
		// overrides it. For example, MAX_RETRY_DELETE_VISU unset gives "3" and isEnabled true,
		// while setting it to "" gives "" and isEnabled false.
		value = null != System.getenv(n) ? System.getenv(n) : def;
		isEnabled = null != value && !value.isEmpty();
	}
}
