/*
 * Runs debug-probe operations on a project's target, such as reading the MCU ID, erasing the chip
 * and downloading a hex image. Each operation builds a fresh AdapterContext carrying the shared
 * console stream and server path. It fills the context with part number, debugger, interface and
 * connect-under-reset, gets an AdapterInterface from AdapterFactory, and reports progress to a
 * named message console. The console and its stream are static and created lazily on first use,
 * and an existing console with the same name is reused.
 */
package com.cyralix.adapter;

import com.cyralix.logging.ide.LogManager;
import com.cyralix.utils.constants.DebugConstants;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class TargetAdapter {
	public enum AdapterType{GDLink,JLink};
    public enum MbsType {ARM, RISCV};
    public enum TIFType{JTAG,SWD};
	/**
	 * Set by GetConsoleStream. eraseChip and downloadBin obtain fOut first, so console is assigned
	 * before they call activate().
	 */
	private static MessageConsole console;
	private static MessageConsoleStream fOut;	
	
	/**
	 * Passed into every AdapterContext. This field is separate from AdapterUtils' field of the
	 * same name.
	 */
	private static String GlobalServerPath = null;
	
	public static void setServerPath(String serverPath)
	{
		GlobalServerPath = serverPath;
	}
	
	public static String getServerPath()
	{
		return GlobalServerPath;
	}
	
	/**
	 * Debugger and interface come from the caller rather than from the launch configuration.
	 */
	public static String readMcuID(IProject project,String DebuggerSel,String InterfaceSel)
	{
		if (fOut == null) {
			fOut = GetConsoleStream();
		}
		AdapterContext context = new AdapterContext(project);
		context.setConsoleStream(fOut);
		context.setServerPath(GlobalServerPath);
		if(!fillContextInfo(context,project,DebuggerSel,InterfaceSel))
			return null;
		AdapterInterface adapter = AdapterFactory.createAdapter(context);
		if(adapter == null)
			return null;
		// The buffer is ten NUL characters, so the returned string is always ten characters long,
		// including any the adapter left unfilled.
		char[] McuID = new char[]{ '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0', '\0' }; 
		if(adapter.readMcuID(McuID))
			return new String(McuID);
		else
			return null;
	}
	
	public static Boolean eraseChip(IProject project)
	{
		if (fOut == null) {
			fOut = GetConsoleStream();
		}	
		console.activate();
		AdapterContext context = new AdapterContext(project);
		context.setConsoleStream(fOut);
		context.setServerPath(GlobalServerPath);
		if(!autoFillContext(context,project))
			return false;
		AdapterInterface adapter = AdapterFactory.createAdapter(context);
		if(adapter == null)
			return false;
		
		fOut.println(System.lineSeparator() + Messages.info_startErase);
		Boolean flag = adapter.eraseChip();
		if(flag)
			fOut.println(System.lineSeparator() + Messages.info_flashEraseSuccess);
		else
			fOut.println(System.lineSeparator() + Messages.info_flashEraseFail);
		return flag;
	}
	
	public static Boolean downloadBin(IProject project) {

		if (fOut == null) {
			fOut = GetConsoleStream();
		}	
		console.activate();
		AdapterContext context = new AdapterContext(project);
		context.setConsoleStream(fOut);
		context.setServerPath(GlobalServerPath);
		if(!autoFillContext(context,project))
			return false;
		AdapterInterface adapter = AdapterFactory.createAdapter(context);
		if(adapter == null)
			return false;
		
		// The hex path is derived from the launch's .elf program name. When it cannot be found, a
		// warning is printed and false is returned.
		String TargetFileName = AdapterUtils.getDownloadFilePath(project,".hex");
		if(TargetFileName != null && !TargetFileName.isEmpty()) {
			fOut.println(System.lineSeparator() + Messages.info_startDownload);
		    Boolean flag = adapter.downloadHex(TargetFileName);
		    if(flag)
	    		 fOut.println(System.lineSeparator() + Messages.info_flashDownloadSuccess);
		    else
		    	fOut.println(System.lineSeparator() + Messages.info_flashDownloadFail);
		    return flag;
		}
		else{
    		PrintToConsole("Warning","Can't get target hex file");
    		return false;
    	}
	}

	// Fills the context from the debugger and interface stored in the project's launch configuration
	private static boolean autoFillContext(AdapterContext context,IProject project)
	{
		ILaunchConfiguration launchConfig = AdapterUtils.getTargetLanuchConfiguration(project);
		if(launchConfig == null){
    		// The message text is split on ':' into a type and a body for PrintToConsole.
    		PrintToConsole(Messages.warn_getLaunchConfig.split(":")[0],Messages.warn_getLaunchConfig.split(":")[1]);
			return false;
		}
		try {
			String debugger = launchConfig.getAttribute("com.cyralix.debug.launch.jtagDevice", "");
			String dbgInterface = launchConfig.getAttribute("com.cyralix.debug.launch.interface", "");
			
			debugger = debugger.trim();
			dbgInterface = dbgInterface.trim();
			// Both the debugger and the interface attribute must be non-blank before the context
			// is filled.
			if(debugger.length() > 0 && dbgInterface.length() > 0){
				return fillContextInfo(context,project,debugger,dbgInterface);
			}
			return false;
		} catch (CoreException e) {
			LogManager.getInstance().logThrowable("GDLogTest",e);
			return false;
		} 			
	}

	/**
	 * An unrecognised debugger returns false, but an unrecognised interface leaves the interface
	 * type unset and continues. The part number is set only when it is non-empty. A
	 * connect-under-reset read error is logged and the context keeps its own value.
	 */
	private static boolean fillContextInfo(AdapterContext context,IProject project,String DebuggerSel,String InterfaceSel)
	{
		String TargetMcuStr = AdapterUtils.getTargetMcuPartNo(project);
		if(TargetMcuStr != null && TargetMcuStr.length() > 0){
			context.setMcuPartNo(TargetMcuStr);
		}
		if(DebuggerSel.equals(DebugConstants.debuggerEnum.GDLink.toString())){
			context.setAdapterType(AdapterType.GDLink);
		}
		else if(DebuggerSel.equals(DebugConstants.debuggerEnum.JLink.toString())){
			context.setAdapterType(AdapterType.JLink);
		}
		else{
			return false;
		}
		if(InterfaceSel.equals(DebugConstants.interfaceEnum.jtag.toString())){
			context.setInterfaceType(TIFType.JTAG);
		}
		else if(InterfaceSel.equals(DebugConstants.interfaceEnum.swd.toString()))
		{
			context.setInterfaceType(TIFType.SWD);
		}
		ILaunchConfiguration launchConfig = AdapterUtils.getTargetLanuchConfiguration(project);
		if(launchConfig != null){
			try {
				boolean cur = launchConfig.getAttribute("com.cyralix.debug.connectUnderReset", false);
				context.setConnectUnderReset(cur);
			} catch (CoreException e) {
				LogManager.getInstance().logThrowable("GDLogTest",e);
			}
		}
		return true;
	}
	/**
	 * A null or empty message is dropped. Otherwise it prints a line separator, then
	 * "type:Message", and brings the console to the front.
	 */
	public static void PrintToConsole(String type,String Message) {
		if(Message == null || Message.isEmpty()){
			return;
		}
		if (fOut == null) {
			fOut = GetConsoleStream();
		}
		fOut.println(System.lineSeparator() + type + ":" + Message);
		console.activate();
	}

	/**
	 * Synchronised so that concurrent first calls cannot create two consoles. Each call returns a
	 * new stream on the same console.
	 */
	synchronized static MessageConsoleStream GetConsoleStream() {
		if (console != null)
			return console.newMessageStream();

		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();

		for (IConsole c : manager.getConsoles()) {
			if (c.getName().equals(Messages.console_name)) {
				console = (MessageConsole) c;

				return console.newMessageStream();
			}
		}

		console = new MessageConsole(Messages.console_name, null);

		manager.addConsoles(new IConsole[] { console });

		return console.newMessageStream();
	}
}
