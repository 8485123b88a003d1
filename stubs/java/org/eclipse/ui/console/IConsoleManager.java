/*
 * Stand-in for the console manager of the Eclipse workbench.
 */
package org.eclipse.ui.console;

public interface IConsoleManager {

	IConsole[] getConsoles();

	void addConsoles(IConsole[] consoles);
}
