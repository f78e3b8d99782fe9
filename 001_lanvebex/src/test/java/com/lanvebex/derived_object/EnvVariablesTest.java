/*
 * Reads several ENV_VARIABLES constants and checks each one's value and flags against the
 * environment that the build sets, or the default used when nothing is set.
 */
package com.lanvebex.derived_object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * surefire sets MAX_RETRY_DELETE_VISU=7, DIR_FOR_CGR_DUMPING to an empty value and PodDefinitionName=EV6MT.
 */
class EnvVariablesTest {

	@Test
	void valuesComeFromTheEnvironmentOrTheirDefault() {
		assertEquals("7", ENV_VARIABLES.MAX_RETRY_DELETE_VISU.value);
		assertTrue(ENV_VARIABLES.MAX_RETRY_DELETE_VISU.isEnabled);
		// This constant reads the PodDefinitionName variable, so it holds "EV6MT".
		assertEquals("EV6MT", ENV_VARIABLES.IS_MXENV_DOT_SH_FROM_CLOUD.value);
		assertEquals("", ENV_VARIABLES.DIR_FOR_CGR_DUMPING.value);
		// A variable that is set to an empty value counts as not enabled.
		assertFalse(ENV_VARIABLES.DIR_FOR_CGR_DUMPING.isEnabled);
		// No value is set for this one, so its default "4" applies.
		assertEquals("4", ENV_VARIABLES.MAX_RETRY_SEND_TO_VISU_CGR.value);
		assertTrue(ENV_VARIABLES.SXI_ONLY_MULTIVALUED.isBoolean);
		// Neither a value nor a default exists here, so the value is null and the flag is off.
		assertNull(ENV_VARIABLES.FORCE_DEV_QUEUE_FOR_MESSAGING.value);
		assertFalse(ENV_VARIABLES.FORCE_DEV_QUEUE_FOR_MESSAGING.isEnabled);
	}
}
