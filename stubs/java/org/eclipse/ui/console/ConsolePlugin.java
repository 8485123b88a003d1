/*
 * Stand-in for the console plugin of the Eclipse workbench, which runs only inside the IDE: its
 * console manager keeps the consoles in a list.
 */
package org.eclipse.ui.console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConsolePlugin {

	private static final ConsolePlugin plugin = new ConsolePlugin();

	private final List<IConsole> consoles = new ArrayList<IConsole>();

	public static ConsolePlugin getDefault() {
		return plugin;
	}

	public IConsoleManager getConsoleManager() {
		return new IConsoleManager() {
			@Override
			public IConsole[] getConsoles() {
				return consoles.toArray(new IConsole[0]);
			}

			@Override
			public void addConsoles(IConsole[] added) {
				consoles.addAll(Arrays.asList(added));
			}
		};
	}
}
