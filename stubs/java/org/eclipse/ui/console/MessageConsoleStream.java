/*
 * Stand-in for a stream of a message console of the Eclipse workbench: prints to standard output.
 */
package org.eclipse.ui.console;

public class MessageConsoleStream {

	public void println(String message) {
		System.out.println(message);
	}
}
