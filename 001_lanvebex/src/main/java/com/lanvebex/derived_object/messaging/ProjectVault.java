/*
 * Immutable pair of project and vault strings, which IStatuseable.getProjectVault may return.
 */
package com.lanvebex.derived_object.messaging;

public class ProjectVault {
	public final String project;
	public final String vault;
	public ProjectVault(String proj, String vault) {
		this.project = proj;
		this.vault = vault;
	}
}
