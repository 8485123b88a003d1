package com.cyralix.utils.constants;

/***
 * Names of the debuggers and interfaces stored in launch configurations.
 */
public class DebugConstants {
	public enum debuggerEnum {GDLink, JLink};
	public enum interfaceEnum {jtag, swd};
}
