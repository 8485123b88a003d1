/*
 * Stand-in for CDT's toolchain of a build configuration.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {

	String getId();

	IOption getOptionBySuperClassId(String superClassId);
}
