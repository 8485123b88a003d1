/*
 * Stand-in for a message console of the Eclipse workbench: its streams print to standard output.
 * There is no console view to bring to the front, so activate does nothing.
 */
package org.eclipse.ui.console;

public class MessageConsole implements IConsole {

	private final String name;

	public MessageConsole(String name, Object imageDescriptor) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void activate() {
	}

	public MessageConsoleStream newMessageStream() {
		return new MessageConsoleStream();
	}
}
