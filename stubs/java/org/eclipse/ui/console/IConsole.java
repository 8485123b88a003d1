/*
 * Stand-in for a console of the Eclipse workbench.
 */
package org.eclipse.ui.console;

public interface IConsole {

	String getName();
}
