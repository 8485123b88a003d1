/*
 * Fills the public static String fields from a resource bundle when the class is first loaded.
 */
package com.cyralix.adapter;

import org.eclipse.osgi.util.NLS;

/***
 * Localized console messages of the adapter plugin.
 */

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle that the static block loads.
	 */
	private static final String BUNDLE_NAME = "com.cyralix.adapter.messages"; //$NON-NLS-1$

	// Start Download Firmware  
	public static String console_name;
	
	/**
	 * NLS matches each public static field to the bundle key with the same name, so renaming a
	 * field also requires renaming its key.
	 */
	public static String info_startDownload;
	public static String info_flashDownloadSuccess;
	public static String info_flashDownloadFail;
	
    /*****************************************************************************
     *Start Erase Firmware  
     */
	public static String info_startErase;
	public static String info_flashEraseSuccess;
	public static String info_flashEraseFail;
	
    /*****************************************************************************
     *Warning Information  
     */
	public static String warn_getLaunchConfig;
	public static String warn_getBinFile;
	public static String warn_binFileEmpty;
	public static String warn_getHexFile;
	

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
