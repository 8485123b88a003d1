/*
 * Stand-in for CDT's build information of a project.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

	IConfiguration getDefaultConfiguration();
}
