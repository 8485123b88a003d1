/*
 * Stand-in for CDT's build option.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {

	Object getValue();
}
