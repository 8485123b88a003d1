/*
 * Stand-in for CDT's build configuration.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {

	IToolChain getToolChain();
}
