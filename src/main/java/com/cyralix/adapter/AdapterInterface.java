/*
 * Declares the operations each debug adapter must implement, and each one reports its result as a
 * Boolean.
 */
package com.cyralix.adapter;

import org.eclipse.core.resources.IProject;

/***
 * Class for AdapterInterface: operations a debug adapter provides.
 */

public abstract class AdapterInterface {

	public abstract Boolean downloadBin(String filePath, long codePosition);

	public abstract Boolean eraseChip();

	/**
	 * The caller supplies the char array, and the signature gives no length for it.
	 */
	public abstract Boolean readMcuID(char[] mcu_id);

	public abstract Boolean downloadHex(String filePath);

	public abstract Boolean setProjectAndUpdateOption(IProject project);

}
